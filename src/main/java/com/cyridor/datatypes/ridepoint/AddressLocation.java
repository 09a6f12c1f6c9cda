/*
 * Wraps an Android geocoder Address as a pick-up or destination place: the constructor takes the
 * name and position from it, and stringifyLocal rebuilds the full multi-line address.
 */
package com.cyridor.datatypes.ridepoint;

import android.location.Address;

import com.cyridor.devicetracker.datatypes.Coords;

/** A place from the geocoder. A null address gives an empty, invalid location. */
public class AddressLocation extends Location {
    private final Address mAddress;

    public AddressLocation(Address address) {
        mAddress = address;
        if (address != null) {
            // getMaxAddressLineIndex is -1 when the address has no lines, so the feature name is
            // used instead.
            mName = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            if (address.hasLatitude() && address.hasLongitude()) {
                // Longitude goes first, as the Coords constructor expects; without both values the
                // inherited NaN position keeps the place invalid.
                mCoords = new Coords(address.getLongitude(), address.getLatitude());
            }
        }
    }

    @Override
    public String stringifyLocal() {
        StringBuilder sb = new StringBuilder();
        if (mAddress != null) {
            for (int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(mAddress.getAddressLine(i));
            }
        }
        return sb.toString();
    }
}
