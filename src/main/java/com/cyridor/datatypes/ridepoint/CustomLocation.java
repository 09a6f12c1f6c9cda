/*
 * Models a place set on the map whose name the user may edit. stringify prefers the edited name,
 * then the original, then the formatted position, and stringifyWithOriginal adds the original
 * under an edited one. equals compares all three fields, while hashCode uses only name and
 * position, so equal objects still hash alike.
 */
package com.cyridor.datatypes.ridepoint;

import android.content.Context;

import com.cyridor.devicetracker.datatypes.Coords;

/** A place set on the map: name, the name as the user edited it, position; equal when all three are. */
public class CustomLocation extends Location {
    private String mEditedName = "";

    public void setName(String name) {
        mName = name;
    }

    public String getEditedName() {
        return mEditedName;
    }

    public void setEditedName(String editedName) {
        mEditedName = editedName;
    }

    public void setCoords(Coords coords) {
        mCoords = coords;
    }

    public CustomLocation copy() {
        CustomLocation c = new CustomLocation();
        c.mName = mName;
        c.mEditedName = mEditedName;
        // The Coords is copied, so changing the copy's position does not reach this instance.
        c.mCoords = mCoords != null ? new Coords(mCoords) : null;
        return c;
    }

    public String stringify() {
        if (mEditedName != null && mEditedName.length() > 0) {
            return mEditedName;
        }
        if (mName != null && mName.length() > 0) {
            return mName;
        }
        // With neither name set, the position is formatted with the US locale, since a null locale
        // falls back to it.
        return mCoords.toEscapedString(null);
    }

    /** stringify() plus the original name on a second line when edited; no name: the position. */
    public String stringifyWithOriginal(Context context) {
        boolean edited = mEditedName != null && mEditedName.length() > 0;
        boolean named = mName != null && mName.length() > 0;
        // Example: edited "Home" and original "Main St 1" give "Home\nMain St 1"; an edited name
        // equal to the original falls through to one line.
        if (edited && named && !mEditedName.equals(mName)) {
            return mEditedName + "\n" + mName;
        }
        if (!edited && !named) {
            return mCoords.toEscapedString(context.getResources().getConfiguration().locale);
        }
        return stringify();
    }

    @Override
    public String stringifyLocal() {
        return stringify();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomLocation)) {
            return false;
        }
        CustomLocation c = (CustomLocation) o;
        return same(mName, c.mName) && same(mEditedName, c.mEditedName) && same(mCoords, c.mCoords);
    }

    @Override
    public int hashCode() {
        return (mName != null ? mName.hashCode() : 0) * 31 + (mCoords != null ? mCoords.hashCode() : 0);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
