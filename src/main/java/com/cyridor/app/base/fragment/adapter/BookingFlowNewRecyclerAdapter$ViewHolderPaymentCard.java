/*
 * Describes the selected payment for the payment card. The way to pay comes from the payment
 * method selection helper. A voucher line and an e-ticket line follow when the booking manager
 * holds them.
 */
package com.cyridor.app.base.fragment.adapter;

import android.view.View;

import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager.PaymentMethod;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.unicab.app.R;

/**
 * Payment card: the way to pay, the account, voucher and e-ticket.
 */
public class BookingFlowNewRecyclerAdapter$ViewHolderPaymentCard extends BookingFlowNewRecyclerAdapter.CardViewHolder {

    public BookingFlowNewRecyclerAdapter$ViewHolderPaymentCard(BookingFlowNewRecyclerAdapter adapter, View itemView) {
        super(adapter, itemView, R.string.booking_card_payment);
    }

    @Override
    protected CharSequence getText() {
        // Method and account are read from the same selection helper, so the account shown matches
        // the chosen method.
        PaymentMethod method = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod();
        BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
        BookingManager bm = mApp.getBookingManager();
        StringBuilder text = new StringBuilder();
        if (method == null) {
            text.append(string(R.string.booking_card_not_set));
        } else if (method == PaymentMethod.BILL) {
            text.append(string(R.string.payment_bill));
            if (account != null) {
                text.append(" ").append(account.mCName);
            }
        } else {
            // Every method other than CARD, BILL and null is labelled as cash.
            text.append(string(method == PaymentMethod.CARD ? R.string.payment_card : R.string.payment_cash));
        }
        // The voucher line shows a fixed label, not details of the voucher.
        if (bm.getSelectedVoucher() != null) {
            text.append("\n").append(string(R.string.booking_card_voucher));
        }
        // Any non-null code is inserted into the e-ticket string on its own line.
        if (bm.getEticketCode() != null) {
            text.append("\n").append(string(R.string.booking_card_eticket, bm.getEticketCode()));
        }
        return text;
    }
}
