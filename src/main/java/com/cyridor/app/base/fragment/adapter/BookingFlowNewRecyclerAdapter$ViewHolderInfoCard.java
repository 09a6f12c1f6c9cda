/*
 * Joins the pick-up info, prefixed with its label, and the general info into the card text. When
 * both are empty it falls back to the not-set text.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.app.managers.BookingManager;
import com.cyridor.unicab.app.R;

/**
 * Info card: the pick-up info and the info for the driver.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderInfoCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderInfoCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_info);
    }

    @Override
    protected CharSequence getText() {
        BookingManager bm = mApp.getBookingManager();
        StringBuilder text = new StringBuilder();
        if (bm.getPickupInfo() != null && bm.getPickupInfo().length() > 0) {
            text.append(string(R.string.Pick_up_info)).append(": ").append(bm.getPickupInfo());
        }
        if (bm.getInfo() != null && bm.getInfo().length() > 0) {
            // The newline is added only when pick-up info came first, so info alone starts the
            // text without a leading blank line.
            text.append(text.length() > 0 ? "\n" : "").append(bm.getInfo());
        }
        // When both fields are null or empty the builder is empty, and the not-set text takes its
        // place.
        return text.length() > 0 ? text : string(R.string.booking_card_not_set);
    }
}
