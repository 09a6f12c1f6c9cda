package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job's extra data. The tags object is kept as given: getJsonTags() returns the same object
 * setJsonTags() stored, so later puts land in the job.
 */
public class JobExtra {
    public String mInfo = "";
    public int mVehicleType;
    /** 10 = billed afterwards, 0 = paid at the ride. */
    public int mPayWhen;
    private JSONObject mTags = new JSONObject();
    private JSONObject mFare = new JSONObject();
    private JSONArray mClientInfos = new JSONArray();

    public JSONObject getJsonTags() {
        return mTags;
    }

    public void setJsonTags(JSONObject tags) {
        mTags = tags;
    }

    /** The fare as RideFare reads it: {"type","price","currency"}; {} when none. */
    public JSONObject getJsonFare() {
        return mFare;
    }

    /** The riders of the job as the server lists them (more than one on a shared ride). */
    public JSONArray getJsonClientInfos() {
        return mClientInfos;
    }

    /** {"tags":{..},"info","vehicle_type","pay_when","fare":{..},"client_infos":[..]} */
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
