package com.cyridor.app.base.fragment;

import android.content.DialogInterface;

/**
 * OK of the payment card's "must select company" alert: closes the alert.
 */
class BookingFlowFragmentNew$BookingCardPayment$1 implements DialogInterface.OnClickListener {
    BookingFlowFragmentNew$BookingCardPayment$1(BookingFlowFragmentNew$BookingCardPayment card) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
