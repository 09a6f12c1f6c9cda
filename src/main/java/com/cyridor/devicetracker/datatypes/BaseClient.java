/*
 * Builds the signed-in client's profile from server JSON, parsing each account entry with
 * BaseAccount.fromJSON, and derives a display name from the name parts.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The signed-in client's profile. JSON: {"id","email","first_name","last_name","phone",
 * "phone_verified","accounts":[BaseAccount]}.
 */
public class BaseClient {
    public long mId;
    public String mEmail;
    public String mFirstName;
    public String mLastName;
    public String mPhoneNumber;
    public boolean mPhoneVerified;
    public ArrayList<BaseAccount> mAccounts = new ArrayList<BaseAccount>();

    public String getFullName() {
        // Null parts become empty and trim drops the joining space, so first name "Anna" with no
        // last name gives "Anna", and neither part gives an empty string.
        return ((mFirstName != null ? mFirstName : "") + " " + (mLastName != null ? mLastName : "")).trim();
    }

    public static BaseClient fromJSON(JSONObject o) {
        BaseClient c = new BaseClient();
        c.mId = o.optLong("id");
        c.mEmail = o.optString("email");
        c.mFirstName = o.optString("first_name");
        c.mLastName = o.optString("last_name");
        c.mPhoneNumber = o.optString("phone");
        c.mPhoneVerified = o.optBoolean("phone_verified");
        JSONArray accounts = o.optJSONArray("accounts");
        // A missing or non-array "accounts" leaves the list empty rather than null.
        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                c.mAccounts.add(BaseAccount.fromJSON(accounts.optJSONObject(i)));
            }
        }
        return c;
    }
}
