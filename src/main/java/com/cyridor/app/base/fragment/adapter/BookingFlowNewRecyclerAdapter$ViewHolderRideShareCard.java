/*
 * Tells on the ride-share card whether the ride is shared, and if so how many companions are
 * allowed at most, taken from the shared ride extras.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.unicab.app.R;

/**
 * Shared-ride card: whether the ride is shared and with how many.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderRideShareCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderRideShareCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_rideshare);
    }

    @Override
    protected CharSequence getText() {
        // Missing extras count as not shared, so a booking with no shared-ride choice also shows
        // the not-shared text.
        if (mApp.getBookingManager().getSharedRideExtras() == null || !mApp.getBookingManager().getSharedRideExtras().mIsSharedRide) {
            return string(R.string.booking_card_not_shared);
        }
        return string(R.string.booking_card_shared, mApp.getBookingManager().getSharedRideExtras().mMaxCompanions);
    }
}
