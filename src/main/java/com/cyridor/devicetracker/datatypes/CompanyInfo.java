/*
 * Reads a taxi company's id and name from JSON, giving 0 and an empty string for missing keys.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONObject;

/** A taxi company. JSON: {"id","name"}. */
public class CompanyInfo {
    public int mId;
    public String mName;

    public static CompanyInfo fromJSON(JSONObject o) {
        CompanyInfo c = new CompanyInfo();
        c.mId = o.optInt("id");
        c.mName = o.optString("name");
        return c;
    }
}
