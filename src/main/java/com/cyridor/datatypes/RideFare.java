package com.cyridor.datatypes;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A job's fare as the server sets it in the job's extra "fare" (Jackson):
 * {"type": 0 = estimate, 1 = fixed; "price": in currency units; "currency"}.
 */
public class RideFare {
    @JsonProperty("type")
    public int mType;
    @JsonProperty("price")
    public float mPrice;
    @JsonProperty("currency")
    public String mCurrency;
}
