/*
 * Holds the shared-ride options of a booking and only writes them, as a flat JSON object.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared-ride part of a booking. JSON: {"shared","only_women","verify_companions",
 * "max_companions","earliest_pickup","latest_arrival" (ms),"earliest_pickup_text","latest_arrival_text"}.
 */
public class ShareExtra {
    public boolean mIsShared;
    public boolean mOnlyWomen;
    public boolean mVerifyCompanions;
    public int mMaxCompanions;
    public long mEarliestPickup;
    public long mLatestArrival;
    public String mEarliestPickupText;
    public String mLatestArrivalText;

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("shared", mIsShared);
        o.put("only_women", mOnlyWomen);
        o.put("verify_companions", mVerifyCompanions);
        o.put("max_companions", mMaxCompanions);
        o.put("earliest_pickup", mEarliestPickup);
        o.put("latest_arrival", mLatestArrival);
        // A null text makes put remove the key, so unset texts are left out of the JSON instead of
        // being written as null.
        o.put("earliest_pickup_text", mEarliestPickupText);
        o.put("latest_arrival_text", mLatestArrivalText);
        return o;
    }
}
