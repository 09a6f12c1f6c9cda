package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A position in degrees. The constructor takes longitude first: {@code new Coords(lon, lat)}.
 * {@code new Coords()} is invalid (NaN) until both fields are set.
 */
public class Coords {
    public double lat;
    public double lon;

    public Coords() {
        invalidate();
    }

    public Coords(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public Coords(Coords other) {
        this(other.lon, other.lat);
    }

    public boolean isValid() {
        return !Double.isNaN(lat) && !Double.isNaN(lon);
    }

    public void invalidate() {
        lat = Double.NaN;
        lon = Double.NaN;
    }

    public String toEscapedString(Locale locale) {
        return String.format(locale != null ? locale : Locale.US, "%.6f, %.6f", lat, lon);
    }

    /** An invalid position is written as 0, 0 (JSON has no NaN). */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("lat", isValid() ? lat : 0);
        o.put("lon", isValid() ? lon : 0);
        return o;
    }

    public static Coords fromJSON(JSONObject o) {
        return new Coords(o.optDouble("lon", 0), o.optDouble("lat", 0));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Coords)) {
            return false;
        }
        Coords c = (Coords) o;
        return Double.compare(lat, c.lat) == 0 && Double.compare(lon, c.lon) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(lat).hashCode() * 31 + Double.valueOf(lon).hashCode();
    }
}
