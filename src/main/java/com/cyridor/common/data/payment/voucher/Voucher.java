package com.cyridor.common.data.payment.voucher;

/** A voucher the client holds. JSON: {"id"}. */
public class Voucher {
    public long id;
}
