/*
 * Payload of a billed payment instruction (type 10): the id of the account billed, under the JSON
 * name account_id.
 */
package com.cyridor.common.data.payment.instruction;

public class BilledPayData {
    public int account_id;
}
