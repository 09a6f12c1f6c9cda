/*
 * Lists the kinds of booking-flow cards. Each pairs a layout resource with the view holder class
 * that binds it. getViewHolder inflates that layout for a RecyclerView parent and builds the
 * holder by reflection, passing the adapter and the inflated view. It returns null when reflection
 * fails.
 */
package com.cyridor.app.base.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderCompanyCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderEstimatedPriceCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderExtraCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderInfoCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderPaymentCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderRequirementsCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderRideShareCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderRouteCard;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderSelectedVehicle;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter$ViewHolderTimeCard;
import com.cyridor.unicab.app.R;

import java.lang.reflect.InvocationTargetException;

public enum BookingFlowFragmentNew$BookingCardType {
    ROUTE(R.layout.booking_flow_card_route, BookingFlowNewRecyclerAdapter$ViewHolderRouteCard.class),
    TIME(R.layout.booking_flow_card_time, BookingFlowNewRecyclerAdapter$ViewHolderTimeCard.class),
    EXTRA(R.layout.booking_flow_card_extra, BookingFlowNewRecyclerAdapter$ViewHolderExtraCard.class),
    COMPANY(R.layout.booking_flow_card_company, BookingFlowNewRecyclerAdapter$ViewHolderCompanyCard.class),
    REQUIREMENTS(R.layout.booking_flow_card_requirements, BookingFlowNewRecyclerAdapter$ViewHolderRequirementsCard.class),
    ESTIMATED_PRICE(R.layout.booking_flow_card_estimated_price, BookingFlowNewRecyclerAdapter$ViewHolderEstimatedPriceCard.class),
    RIDESHARE(R.layout.booking_flow_card_rideshare, BookingFlowNewRecyclerAdapter$ViewHolderRideShareCard.class),
    PAYMENT(R.layout.booking_flow_card_payment, BookingFlowNewRecyclerAdapter$ViewHolderPaymentCard.class),
    INFO(R.layout.booking_flow_card_info, BookingFlowNewRecyclerAdapter$ViewHolderInfoCard.class),
    SELECTED_VEHICLE(R.layout.booking_flow_card_selected_vehicle, BookingFlowNewRecyclerAdapter$ViewHolderSelectedVehicle.class);
    
    private int layoutResourceId;
    /**
     * The class must declare a public constructor taking exactly (BookingFlowNewRecyclerAdapter,
     * View), because getConstructor finds only public constructors with matching parameter types.
     */
    private Class<?> viewHolderClass;

    private BookingFlowFragmentNew$BookingCardType(int layoutResourceId, Class<?> viewHolderClass) {
        this.layoutResourceId = layoutResourceId;
        this.viewHolderClass = viewHolderClass;
    }

    public RecyclerView.ViewHolder getViewHolder(BookingFlowNewRecyclerAdapter adapter, ViewGroup parent) {
        try {
            // Passing attachToRoot false lets the parent's layout parameters apply without adding
            // the view; RecyclerView attaches it later. InvocationTargetException wraps anything
            // the holder's constructor throws.
            return (RecyclerView.ViewHolder) this.viewHolderClass.getConstructor(new Class[]{BookingFlowNewRecyclerAdapter.class, View.class}).newInstance(new Object[]{adapter, LayoutInflater.from(parent.getContext()).inflate(this.layoutResourceId, parent, false)});
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Reached only after one of the four reflection exceptions is printed, so callers must
        // handle null. Other runtime exceptions, such as inflation errors, propagate instead.
        return null;
    }
}
