/*
 * Holds a route's end texts, end positions, distance, estimated duration and encoded point list,
 * and converts it to and from JSON with matching keys. Coords handles each end's lat and lon, and
 * an invalid end is written as 0, 0.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * JSON {"from_text","to_text","from":{"lat","lon"},"to","distance" (m),"duration" (s),"points"}; points =
 * mRoutePoints, flat lat, lon, lat, ... in millionths of a degree. An unset end is (0, 0).
 */
public class Route {
    public String mFromText = "";
    public String mToText = "";
    public Coords mFrom = new Coords(0, 0);
    public Coords mTo = new Coords(0, 0);
    public int mDistance;
    public int mEstDuration;
    public ArrayList<Integer> mRoutePoints = new ArrayList<Integer>();

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("from_text", mFromText);
        o.put("to_text", mToText);
        o.put("from", mFrom.toJSON());
        o.put("to", mTo.toJSON());
        o.put("distance", mDistance);
        o.put("duration", mEstDuration);
        // The points go out as a JSON array of integers; for example, lat 1.5 is stored as
        // 1500000.
        o.put("points", new JSONArray(mRoutePoints));
        return o;
    }

    public static Route fromJSON(JSONObject o) {
        Route r = new Route();
        r.mFromText = o.optString("from_text");
        r.mToText = o.optString("to_text");
        if (o.optJSONObject("from") != null) {
            // A missing end keeps (0, 0), and a present end that lacks a key reads that coordinate
            // as 0.
            r.mFrom = Coords.fromJSON(o.optJSONObject("from"));
        }
        if (o.optJSONObject("to") != null) {
            r.mTo = Coords.fromJSON(o.optJSONObject("to"));
        }
        r.mDistance = o.optInt("distance");
        r.mEstDuration = o.optInt("duration");
        JSONArray points = o.optJSONArray("points");
        if (points != null) {
            for (int i = 0; i < points.length(); i++) {
                // optInt makes a non-numeric entry 0 rather than skipping it, so the lat/lon
                // pairing stays aligned.
                r.mRoutePoints.add(points.optInt(i));
            }
        }
        return r;
    }
}
