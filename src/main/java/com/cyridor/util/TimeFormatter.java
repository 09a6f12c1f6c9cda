package com.cyridor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats job times, dates and durations. Its words come through the installed ResourceProxy.
 * Time-zone offsets are in minutes east of UTC.
 */
public class TimeFormatter {
    private static TimeFormatter$ResourceProxy sResourceProxy;

    public static void setResourceProxy(TimeFormatter$ResourceProxy proxy) {
        sResourceProxy = proxy;
    }

    private static String text(TimeFormatter$ResourceProxy$StringId id) {
        return sResourceProxy != null ? sResourceProxy.getString(id) : id.name();
    }

    /**
     * Shifts a UTC time so that formatting it in this device's zone shows the wall clock of the
     * zone with the given offset.
     */
    public static long getActualDate(long time, int timeZoneOffset) {
        return time + timeZoneOffset * 60000L - TimeZone.getDefault().getOffset(time);
    }

    /** The wall-clock time (HH:mm) in the zone with the given offset. */
    public static String jobWhenStringTime(long time, int timeZoneOffset) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time + timeZoneOffset * 60000L));
    }

    /** The local time (HH:mm) of a pickup time; 0 stands for as soon as possible. */
    public static String jobWhenStringTime(long time) {
        if (time == 0) {
            return text(TimeFormatter$ResourceProxy$StringId.asap);
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /** The local date of a pickup time in the day-of-month format; empty for 0 (as soon as possible). */
    public static String jobWhenStringDate(long time) {
        if (time == 0) {
            return "";
        }
        return new SimpleDateFormat(text(TimeFormatter$ResourceProxy$StringId.format_day_of_month), Locale.getDefault()).format(new Date(time));
    }

    /** A duration in seconds as "1 h 5 min", "12 min" or "40 s". */
    public static String digitalDurationToString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return hours + " " + text(TimeFormatter$ResourceProxy$StringId.hour_short) + " " + minutes + " " + text(TimeFormatter$ResourceProxy$StringId.minute_short);
        }
        if (minutes > 0) {
            return minutes + " " + text(TimeFormatter$ResourceProxy$StringId.minute_short);
        }
        return seconds + " " + text(TimeFormatter$ResourceProxy$StringId.second_short);
    }
}
