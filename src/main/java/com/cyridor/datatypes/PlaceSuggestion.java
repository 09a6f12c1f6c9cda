/*
 * Holds a proposed place's name and position and writes them as a flat JSON object, taking lat and
 * lon from the Coords.
 */
package com.cyridor.datatypes;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

/** A place a user proposes. JSON: {"name","lat","lon"}. */
public class PlaceSuggestion {
    public String mName;
    public Coords mPosition;

    public PlaceSuggestion(String name, Coords position) {
        mName = name;
        mPosition = position;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", mName);
        // The position must not be null, and a NaN coordinate makes put throw JSONException, since
        // JSON has no NaN.
        o.put("lat", mPosition.lat);
        o.put("lon", mPosition.lon);
        return o;
    }
}
