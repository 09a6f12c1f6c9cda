package com.cyridor.common.data.job.fare;

import java.util.ArrayList;
import java.util.List;

/**
 * A job's receipt. JSON: {"fare":Fare,"details":[{"name","value"}] (texts such as the distance),
 * "charges":[{"name","amount"}] (what was charged how, thousandths)}.
 */
public class FareReceipt {
    public Fare fare;
    public List<Detail> details = new ArrayList<Detail>();
    public List<Fare.Comp> charges = new ArrayList<Fare.Comp>();

    public static class Detail {
        public String name;
        public String value;
    }
}
