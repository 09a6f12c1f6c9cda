package com.cyridor.common.data.job.fare;

import java.util.ArrayList;
import java.util.List;

/**
 * A fare: its components and total, amounts in thousandths of the currency unit.
 * JSON: {"currency","tot","comps":[{"name","amount"}]}.
 */
public class Fare {
    public String currency;
    public long tot;
    public List<Comp> comps = new ArrayList<Comp>();

    public static class Comp {
        public String name;
        public long amount;
    }

    /** A copy of the fare whose tot is the sum of its components. */
    public static Fare getSum(Fare fare) {
        Fare sum = new Fare();
        sum.currency = fare.currency;
        sum.comps = fare.comps;
        for (Comp c : fare.comps) {
            sum.tot += c.amount;
        }
        return sum;
    }
}
