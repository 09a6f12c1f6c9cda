/*
 * Shows the pick-up and destination addresses on two lines of the route card. Each one is replaced
 * by the not-set text while its ride point is invalid.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.unicab.app.R;

/**
 * Route card: both addresses.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderRouteCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderRouteCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_route);
    }

    @Override
    protected CharSequence getText() {
        // The from and to lines are joined with a newline, so the card always shows exactly two
        // address lines.
        return string(R.string.booking_card_from, place(mApp.getBookingManager().getRidePointFrom()))
                + "\n" + string(R.string.booking_card_to, place(mApp.getBookingManager().getRidePointTo()));
    }

    private String place(RidePoint point) {
        if (!point.isValid()) {
            return string(R.string.booking_card_not_set);
        }
        // The local address can span several lines; they are joined with commas so each point
        // stays on one line of the card.
        return point.getLocation().stringifyLocal().replace("\n", ", ");
    }
}
