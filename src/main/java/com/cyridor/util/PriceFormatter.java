package com.cyridor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amounts in thousandths of the currency unit as price texts. */
public class PriceFormatter {
    /** With two decimals: 12500 gives "12.50". */
    public static String formatAmount(long amount) {
        return BigDecimal.valueOf(amount, 3).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Whole units only: 12000 and 12005 give "12". */
    public static String formatAmountToDecimal(long amount) {
        return BigDecimal.valueOf(amount, 3).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }
}
