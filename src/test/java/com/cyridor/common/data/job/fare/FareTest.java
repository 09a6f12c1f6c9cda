/*
 * Checks that Fare.getSum totals a fare's components instead of trusting the received tot.
 */
package com.cyridor.common.data.job.fare;

import com.cyridor.common.data.CommonJSONMapper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FareTest {

    /** The receipt dialog shows getSum(fare).tot: the components' total, whatever tot the server sent. */
    @Test
    public void sumTotalsTheComponentsOfAReceivedFare() throws Exception {
        String json = "{\"fare\":{\"currency\":\"SEK\",\"tot\":0,\"vat\":25,\"comps\":["
                + "{\"name\":\"Start\",\"amount\":45000},{\"name\":\"Distance\",\"amount\":82500},"
                + "{\"name\":\"Discount\",\"amount\":-10000}]},\"details\":[],\"charges\":[]}";
        FareReceipt receipt = CommonJSONMapper.get().readValue(json, FareReceipt.class);

        // 45000 + 82500 − 10000 = 117500, although the received tot is 0.
        Fare sum = Fare.getSum(receipt.fare);

        assertEquals(117500, sum.tot);
        // The currency is carried over from the fare.
        assertEquals("SEK", sum.currency);
        // A fare without components sums to 0.
        assertEquals(0, Fare.getSum(new Fare()).tot);
    }
}
