/*
 * Formats a distance for display; the 999.5 threshold sends 999.6 to "1.0 km" rather than "1000
 * m".
 */
package com.cyridor.geo;

import java.util.Locale;

public class DistanceFormatter {
    /** "850 m" below one kilometre, else "1.2 km". */
    public static String distanceToString(float metres) {
        if (metres < 999.5f) {
            return Math.round(metres) + " m";
        }
        return String.format(Locale.US, "%.1f km", metres / 1000f);
    }
}
