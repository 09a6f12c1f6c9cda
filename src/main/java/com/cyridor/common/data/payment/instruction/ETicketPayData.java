/*
 * Payload of an e-ticket payment instruction (type 31): the ticket's code, under the JSON name
 * code.
 */
package com.cyridor.common.data.payment.instruction;

public class ETicketPayData {
    public String code;
}
