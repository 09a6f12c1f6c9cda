/*
 * Keys that TimeFormatter asks its ResourceProxy for; with no proxy installed, the key's own name
 * is the text.
 */
package com.cyridor.util;

public enum TimeFormatter$ResourceProxy$StringId {
    hour_short, hour_long, hours_long, minute_short, minute_long, minutes_long,
    second_short, second_long, seconds_long, asap, format_day_of_month
}
