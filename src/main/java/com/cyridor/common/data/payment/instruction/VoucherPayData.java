/*
 * Payload of a voucher payment instruction (type 30): the voucher's id, under the JSON name
 * voucher_id.
 */
package com.cyridor.common.data.payment.instruction;

public class VoucherPayData {
    public long voucher_id;
}
