/*
 * Fills the company card's value text. The provider picked in the booking manager comes first.
 * Otherwise it uses the company of the selected vehicle, looked up through VehicleInfoMap with the
 * live manager's company info. With neither, it shows the not-set text.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.unicab.app.R;

/**
 * Company card: the chosen provider, else the selected vehicle's company.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderCompanyCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderCompanyCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_company);
    }

    @Override
    protected CharSequence getText() {
        if (mApp.getBookingManager().getProviderListItem() != null) {
            return mApp.getBookingManager().getProviderListItem().mProvider.mName;
        }
        VehicleItem vehicle = mApp.getBookingManager().getSelectedVehicle();
        if (vehicle != null) {
            // The company info is fetched by this vehicle's own company id, so the name shown
            // belongs to that vehicle.
            return VehicleInfoMap.getCompanyName(vehicle.mVehicleInfo, null, mApp.getLiveManager().getCompanyInfo(vehicle.mVehicleInfo.mCompanyId));
        }
        return string(R.string.booking_card_not_set);
    }
}
