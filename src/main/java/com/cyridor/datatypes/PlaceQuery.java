package com.cyridor.datatypes;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

/** A search for places near a position. JSON: {"query","lat","lon"} (no lat/lon without a valid position). */
public class PlaceQuery {
    public String mQuery;
    public Coords mPosition;

    public PlaceQuery(String query, Coords position) {
        mQuery = query;
        mPosition = position;
    }

    public JSONObject toJSONObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("query", mQuery);
            if (mPosition != null && mPosition.isValid()) {
                o.put("lat", mPosition.lat);
                o.put("lon", mPosition.lon);
            }
        } catch (JSONException e) {
        }
        return o;
    }
}
