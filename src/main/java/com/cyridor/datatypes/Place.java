/*
 * Parses a JSON array of places into an array of the same length and order.
 */
package com.cyridor.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A named place the server knows. JSON: {"name","lat","lon"}. */
public class Place {
    public String mName;
    public double mLat;
    public double mLon;

    public static Place[] fromJSONArray(JSONArray array) throws JSONException {
        Place[] places = new Place[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            places[i] = new Place();
            // The get methods throw on a missing or mistyped field, so one bad entry makes the
            // whole call fail with JSONException and no partial array is returned.
            places[i].mName = o.getString("name");
            places[i].mLat = o.getDouble("lat");
            places[i].mLon = o.getDouble("lon");
        }
        return places;
    }
}
