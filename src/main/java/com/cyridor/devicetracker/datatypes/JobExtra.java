/*
 * Holds a job's extra data: the info text, vehicle type and payment timing as plain fields, and
 * the tags, fare and client infos as raw JSON that callers edit through the getters. toJSON and
 * fromJSON are package-private and are called from ClientJob to write and read the "extra"
 * sub-object.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON {"tags":{"passengers","bags","pidx","pname","clients":[JobClientInfo],"nodes","acc_extra"},
 * "info","vehicle_type","pay_when" (10 billed),"fare":{"type","price","currency"},"client_infos":[..]}.
 */
public class JobExtra {
    public String mInfo = "";
    public int mVehicleType;
    public int mPayWhen;
    private JSONObject mTags = new JSONObject();
    private JSONObject mFare = new JSONObject();
    private JSONArray mClientInfos = new JSONArray();

    public JSONObject getJsonTags() {
        // The live object is returned, not a copy, so a caller's changes go straight into the next
        // toJSON.
        return mTags;
    }

    public void setJsonTags(JSONObject tags) {
        mTags = tags;
    }

    public JSONObject getJsonFare() {
        return mFare;
    }

    public JSONArray getJsonClientInfos() {
        return mClientInfos;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("tags", mTags);
        o.put("info", mInfo);
        o.put("vehicle_type", mVehicleType);
        o.put("pay_when", mPayWhen);
        o.put("fare", mFare);
        o.put("client_infos", mClientInfos);
        return o;
    }

    static JobExtra fromJSON(JSONObject o) {
        JobExtra e = new JobExtra();
        e.mInfo = o.optString("info");
        e.mVehicleType = o.optInt("vehicle_type");
        e.mPayWhen = o.optInt("pay_when");
        // Only an object value replaces the default, so a missing or non-object "tags" still
        // leaves an empty object rather than null.
        if (o.optJSONObject("tags") != null) {
            e.mTags = o.optJSONObject("tags");
        }
        if (o.optJSONObject("fare") != null) {
            e.mFare = o.optJSONObject("fare");
        }
        if (o.optJSONArray("client_infos") != null) {
            e.mClientInfos = o.optJSONArray("client_infos");
        }
        return e;
    }
}
