/*
 * Formats a driver's name in full, or shortened to the last name's initial.
 */
package com.cyridor.devicetracker.datatypes;

/** A vehicle's driver. */
public class DriverInfo {
    public String mFirstName;
    public String mLastName;

    /** "Anna Karlsson" */
    public String getFullDriverName() {
        return (mFirstName + " " + (mLastName != null ? mLastName : "")).trim();
    }

    /** "Anna K." */
    public String getShortDriverName() {
        // With no last name the first name alone is returned, e.g. "Anna".
        return mLastName != null && mLastName.length() > 0 ? mFirstName + " " + mLastName.charAt(0) + "." : mFirstName;
    }
}
