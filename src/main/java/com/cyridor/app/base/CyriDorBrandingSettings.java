/*
 * Supplies one per-brand pattern for showing a date as weekday, day number and short month.
 */
package com.cyridor.app.base;

/**
 * Per-brand display settings.
 */
public class CyriDorBrandingSettings {
    private static String sDayOfMonthFormat = "EEE d MMM";

    public static String getDayOfMonthFormat() {
        return sDayOfMonthFormat;
    }
}
