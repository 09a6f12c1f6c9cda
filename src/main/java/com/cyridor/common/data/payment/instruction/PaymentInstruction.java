package com.cyridor.common.data.payment.instruction;

import org.codehaus.jackson.JsonNode;

/**
 * One way of paying: type 0 cash, 10 billed (BilledPayData), 20 card (data: the card JSON as a
 * text), 30 voucher (VoucherPayData), 31 e-ticket (ETicketPayData).
 */
public class PaymentInstruction {
    public int type;
    public JsonNode data;
}
