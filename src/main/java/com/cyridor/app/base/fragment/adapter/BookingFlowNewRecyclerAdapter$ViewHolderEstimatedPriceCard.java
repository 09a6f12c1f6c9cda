/*
 * Shows the current route's distance and estimated duration on the estimated price card, or the
 * not-set text while the route's distance is zero.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.unicab.app.R;

/**
 * Estimated price card: the route's length and travel time.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderEstimatedPriceCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderEstimatedPriceCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_estimated_price);
    }

    @Override
    protected CharSequence getText() {
        Route route = mApp.getBookingManager().getRouteUpdater().getRoute();
        // A zero distance is taken as no route yet, so the card shows the not-set text instead of
        // numbers.
        if (route.mDistance == 0) {
            return string(R.string.booking_card_not_set);
        }
        // mDistance is divided by 1000 and mEstDuration by 60, then rounded: 12500 and 1530 give
        // 12.5 and 26, since Math.round takes 25.5 up.
        return string(R.string.booking_card_distance_duration, route.mDistance / 1000.0, Math.round(route.mEstDuration / 60.0));
    }
}
