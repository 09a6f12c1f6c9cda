/*
 * Lists the booking's requirements. The first line is the vehicle type, or the any-vehicle text
 * when no type or type 0 is set. Cost code, project and reference follow, each on its own line
 * when given.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.app.managers.BookingManager;
import com.cyridor.unicab.app.R;

/**
 * Requirements card: the vehicle type and the account fields given.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderRequirementsCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderRequirementsCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_requirements);
    }

    @Override
    protected CharSequence getText() {
        BookingManager bm = mApp.getBookingManager();
        // A missing vehicle type and type 0 are treated alike; both give the any-vehicle text.
        int type = bm.getVehicleType() != null ? bm.getVehicleType().type : 0;
        StringBuilder text = new StringBuilder(type == 0 ? string(R.string.booking_card_any_vehicle) : string(R.string.booking_card_vehicle_type, type));
        line(text, R.string.booking_card_cost_code, bm.getCostCode());
        line(text, R.string.booking_card_project, bm.getProject());
        line(text, R.string.booking_card_reference, bm.getReference());
        return text;
    }

    /**
     * Appends a labelled line only for a non-null, non-empty value. With a cost code set and an
     * empty project and reference, the text is just the vehicle line plus one cost code line.
     */
    private void line(StringBuilder text, int resId, String value) {
        if (value != null && value.length() > 0) {
            text.append("\n").append(string(resId, value));
        }
    }
}
