package com.cyridor.common.data.job.extra;

import com.cyridor.common.data.payment.instruction.PaymentInstruction;

import java.util.ArrayList;
import java.util.List;

/** How a client pays for a job: the instructions in the order they apply. */
public class ClientPaymentInfo {
    public List<PaymentInstruction> instructions = new ArrayList<PaymentInstruction>();
}
