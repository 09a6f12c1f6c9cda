/*
 * Checks that amounts in thousandths format as units with two decimals (12500 gives "12.50") and,
 * through formatAmountToDecimal, as whole units (12000, 12005 and 12009 all give "12").
 */
package com.cyridor.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PriceFormatterTest {

    /**
     * BookingReceiptRateDialog uses formatAmount when amount % 1000 >= 10 (12500, 12010) and
     * formatAmountToDecimal otherwise (12000, 12005, 12009).
     */
    @Test
    public void thousandthsBecomeCentsOrWholeUnitsAtTheDialogsEdges() {
        assertEquals("12.50", PriceFormatter.formatAmount(12500));
        assertEquals("12.01", PriceFormatter.formatAmount(12010));
        assertEquals("12.99", PriceFormatter.formatAmount(12990));
        assertEquals("12", PriceFormatter.formatAmountToDecimal(12000));
        assertEquals("12", PriceFormatter.formatAmountToDecimal(12005));
        assertEquals("12", PriceFormatter.formatAmountToDecimal(12009));
        assertEquals("0", PriceFormatter.formatAmountToDecimal(0));
    }
}
