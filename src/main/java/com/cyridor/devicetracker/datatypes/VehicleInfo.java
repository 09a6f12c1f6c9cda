/*
 * Reads a vehicle's ids, callsign, number, raw tags and driver name from server JSON into fields,
 * keeping the defaults for parts that are missing.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONObject;

/**
 * A vehicle as the server describes it. JSON: {"uid","vehicle_id","company_id","callsign","num",
 * "tags":{"type","color","capacity"},"driver":{"first_name","last_name"}}.
 */
public class VehicleInfo {
    public int mUid;
    public int mVehicleId;
    public int mCompanyId;
    public String mCallsign;
    public String mNum;
    public JSONObject mTags = new JSONObject();
    public DriverInfo mDriver = new DriverInfo();

    public static VehicleInfo fromJSON(JSONObject o) {
        VehicleInfo v = new VehicleInfo();
        v.mUid = o.optInt("uid");
        v.mVehicleId = o.optInt("vehicle_id");
        v.mCompanyId = o.optInt("company_id");
        v.mCallsign = o.optString("callsign");
        v.mNum = o.optString("num");
        if (o.optJSONObject("tags") != null) {
            // Tags stay raw JSON; a missing or non-object value keeps the empty object, so mTags
            // is not set to null here.
            v.mTags = o.optJSONObject("tags");
        }
        JSONObject driver = o.optJSONObject("driver");
        // Without a "driver" object the DriverInfo names stay null rather than empty.
        if (driver != null) {
            v.mDriver.mFirstName = driver.optString("first_name");
            v.mDriver.mLastName = driver.optString("last_name");
        }
        return v;
    }
}
