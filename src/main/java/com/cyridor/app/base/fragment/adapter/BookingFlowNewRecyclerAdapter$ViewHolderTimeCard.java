/*
 * Shows the ride time text on the time card exactly as the booking manager renders it, so all
 * formatting of the time lives there.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.unicab.app.R;

/**
 * Time card: when the ride is wanted.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderTimeCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderTimeCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_time);
    }

    @Override
    protected CharSequence getText() {
        return mApp.getBookingManager().getWhenText();
    }
}
