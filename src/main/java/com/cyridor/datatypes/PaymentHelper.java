package com.cyridor.datatypes;

import com.cyridor.common.data.payment.instruction.PaymentInstruction;

import org.codehaus.jackson.map.ObjectMapper;

public class PaymentHelper {
    /** An instruction of the given type whose data is the payload as a JSON tree. */
    public static PaymentInstruction makeInstruction(int type, Object payload, ObjectMapper mapper) {
        PaymentInstruction instruction = new PaymentInstruction();
        instruction.type = type;
        instruction.data = mapper.valueToTree(payload);
        return instruction;
    }
}
