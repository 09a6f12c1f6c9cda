package com.cyridor.app.managers;

/**
 * What changed in the payment method selection (a top-level type: the given code writes only this
 * name).
 */
public enum PaymentMethodManager$PaymentMethodUpdate {
    UPDATED_SELECTED_PAYMENT_METHOD,
    CLEARED_SELECTED_PAYMENT_METHOD,
    UPDATED_ACCOUNTS
}
