package com.cyridor.app.managers;

/**
 * Told when the payment method selection changes (a top-level type: the given code writes only
 * this name).
 */
public interface PaymentMethodManager$PaymentMethodListener {
    void onPaymentMethodUpdate(PaymentMethodManager$PaymentMethodUpdate update);
}
