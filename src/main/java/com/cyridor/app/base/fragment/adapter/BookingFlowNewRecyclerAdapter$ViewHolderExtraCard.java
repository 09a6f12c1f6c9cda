/*
 * Builds the extra card's text from the booking manager. The first line always holds the
 * passengers and bags. Each flight number that is set adds its own line.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.app.managers.BookingManager;
import com.cyridor.unicab.app.R;

/**
 * Extra card: passengers, bags and the flight numbers given.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderExtraCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderExtraCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_extra);
    }

    @Override
    protected CharSequence getText() {
        BookingManager bm = mApp.getBookingManager();
        StringBuilder text = new StringBuilder(string(R.string.booking_card_passengers_bags, bm.getPassengers(), bm.getBags()));
        // Null and empty flight numbers are both skipped, so a cleared field adds no blank line;
        // each number that is present gets its own line after the counts.
        if (bm.getFlightNumberFrom() != null && bm.getFlightNumberFrom().length() > 0) {
            text.append("\n").append(string(R.string.booking_card_flight_from, bm.getFlightNumberFrom()));
        }
        if (bm.getFlightNumberTo() != null && bm.getFlightNumberTo().length() > 0) {
            text.append("\n").append(string(R.string.booking_card_flight_to, bm.getFlightNumberTo()));
        }
        // The StringBuilder itself is returned as the CharSequence; bind() joins it under the card
        // title.
        return text;
    }
}
