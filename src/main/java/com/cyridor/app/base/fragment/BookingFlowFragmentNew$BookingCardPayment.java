/*
 * Defines the payment card in the booking flow card list, typed PAYMENT. subscribe and unsubscribe
 * add and remove this card as a payment-method listener alongside the superclass registration.
 * Selected-method updates and four booking events (payment, vehicle, e-ticket, voucher) ask the
 * adapter to redraw this card. A tap opens the payment dialog when a provider is chosen, or an
 * alert when no vehicle is selected.
 */
package com.cyridor.app.base.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager$PaymentMethodListener;
import com.cyridor.app.managers.PaymentMethodManager$PaymentMethodUpdate;
import com.cyridor.unicab.app.R;

public class BookingFlowFragmentNew$BookingCardPayment extends BookingFlowFragmentNew$BookingCard implements PaymentMethodManager$PaymentMethodListener {
    final BookingFlowFragmentNew bookingFlowFragment;

    public BookingFlowFragmentNew$BookingCardPayment(BookingFlowFragmentNew bookingFlowFragmentNew) {
        super(bookingFlowFragmentNew);
        this.bookingFlowFragment = bookingFlowFragmentNew;
        this.type = BookingFlowFragmentNew$BookingCardType.PAYMENT;
    }

    public void onCardClick() {
        if (this.bookingFlowFragment.mApp.getBookingManager().getProviderListItem() != null) {
            UpdatedBookingFlowPaymentDialogFragment.newInstance().show(this.bookingFlowFragment.getActivity().getSupportFragmentManager(), "dialog");
        } else if (this.bookingFlowFragment.mApp.getBookingManager().getSelectedVehicle() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.bookingFlowFragment.getActivity());
            builder.setMessage(this.bookingFlowFragment.getString(R.string.Must_select_company)).setCancelable(false).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    public void subscribe() {
        super.subscribe();
        this.bookingFlowFragment.mApp.getPaymentMethodManager().addListener(this);
    }

    /**
     * Pairs with subscribe; after this, payment-method updates no longer reach this card.
     */
    public void unsubscribe() {
        super.unsubscribe();
        this.bookingFlowFragment.mApp.getPaymentMethodManager().removeListeners(this);
    }

    /**
     * Also true when no payment options exist. For example, with a vehicle selected and a null
     * provider item, hasPaymentOptions is false, so the card counts as met even with no method
     * chosen.
     */
    public boolean areConditionsMet() {
        if (this.bookingFlowFragment.mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() != null) {
            return true;
        }
        return !hasPaymentOptions();
    }

    public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
        if (event == BookingManager.BookingManagerEvent.PAYMENT_CHANGED
                || event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED
                || event == BookingManager.BookingManagerEvent.ETICKET_CHANGED
                || event == BookingManager.BookingManagerEvent.VOUCHER_CHANGED) {
            this.bookingFlowFragment.mCardRecyclerAdapter.notifyCardChanged(this);
        }
    }

    public boolean hasPaymentOptions() {
        // False only when a vehicle is selected and the provider item is null. The no-vehicle case
        // counts as true, so the card stays clickable and a tap shows the "must select company"
        // alert.
        if (this.bookingFlowFragment.mApp.getBookingManager().getSelectedVehicle() == null || this.bookingFlowFragment.mApp.getBookingManager().getProviderListItem() != null) {
            return true;
        }
        return false;
    }

    public boolean shouldShow() {
        return true;
    }

    public boolean isClickable() {
        return hasPaymentOptions();
    }

    public void onPaymentMethodUpdate(PaymentMethodManager$PaymentMethodUpdate event) {
        // Only a selection change or a clear redraws the card; any other update is ignored.
        switch (event) {
            case UPDATED_SELECTED_PAYMENT_METHOD:
            case CLEARED_SELECTED_PAYMENT_METHOD:
                this.bookingFlowFragment.mCardRecyclerAdapter.notifyCardChanged(this);
                return;
            default:
                return;
        }
    }
}
