package com.cyridor.app.base.fragment.adapter;

import android.view.View;

/**
 * Time card: when the ride is wanted.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderTimeCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderTimeCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView);
    }

    @Override
    protected CharSequence getText() {
        return mApp.getBookingManager().getWhenText();
    }
}
