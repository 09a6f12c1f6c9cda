/*
 * Carries a billing account and the booking details it requires, converting it to and from JSON
 * with matching keys.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A billing account the client may charge rides to, with the booking details it requires.
 * JSON: {"id","cname","requires_cost_code","requires_project","requires_reference"}.
 */
public class BaseAccount {
    public int mId;
    public String mCName;
    public boolean mRequiresCostCode;
    public boolean mRequiresProject;
    public boolean mRequiresReference;

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", mId);
        o.put("cname", mCName);
        o.put("requires_cost_code", mRequiresCostCode);
        o.put("requires_project", mRequiresProject);
        o.put("requires_reference", mRequiresReference);
        return o;
    }

    public static BaseAccount fromJSON(JSONObject o) {
        BaseAccount a = new BaseAccount();
        // The opt getters do not throw: a missing or mistyped key yields 0, an empty string or
        // false, so a partial object still gives an account.
        a.mId = o.optInt("id");
        a.mCName = o.optString("cname");
        a.mRequiresCostCode = o.optBoolean("requires_cost_code");
        a.mRequiresProject = o.optBoolean("requires_project");
        a.mRequiresReference = o.optBoolean("requires_reference");
        return a;
    }
}
