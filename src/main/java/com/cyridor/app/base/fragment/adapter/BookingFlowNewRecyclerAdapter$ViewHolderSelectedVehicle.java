/*
 * Describes the selected vehicle. The first line is its number after a hash sign, plus its
 * callsign when present. The driver's short name goes on a second line when a driver is known.
 * With no vehicle selected, the not-set text is shown.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.unicab.app.R;

/**
 * Selected-vehicle card: the vehicle's number, callsign and driver.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderSelectedVehicle extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderSelectedVehicle(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_selected_vehicle);
    }

    @Override
    protected CharSequence getText() {
        VehicleItem vehicle = mApp.getBookingManager().getSelectedVehicle();
        if (vehicle == null) {
            return string(R.string.booking_card_not_set);
        }
        // For example, number 17 with callsign A3 and a driver gives "#17 A3", with the driver's
        // short name on the line below.
        StringBuilder text = new StringBuilder("#" + vehicle.mVehicleInfo.mNum);
        if (vehicle.mVehicleInfo.mCallsign != null) {
            text.append(" ").append(vehicle.mVehicleInfo.mCallsign);
        }
        if (vehicle.mVehicleInfo.mDriver != null) {
            text.append("\n").append(vehicle.mVehicleInfo.mDriver.getShortDriverName());
        }
        return text;
    }
}
