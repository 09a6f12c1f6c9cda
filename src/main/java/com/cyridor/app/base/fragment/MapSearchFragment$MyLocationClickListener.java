/*
 * Handles the my-location button. It reads the tracker's last known location and then does one of
 * three things: asks the user to turn GPS on, reports that no location is available, or moves the
 * map there. The GPS check comes first, so with GPS off the user gets the settings prompt even
 * when a stored location exists.
 */
package com.cyridor.app.base.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.unicab.app.R;

/**
 * Click handler that centres the map on the user's current location.
 */
class MapSearchFragment$MyLocationClickListener implements View.OnClickListener {
    final MapSearchFragment mapSearchFragment;

    MapSearchFragment$MyLocationClickListener(MapSearchFragment mapSearchFragment) {
        this.mapSearchFragment = mapSearchFragment;
    }

    public void onClick(View view) {
        // This is read before the checks and may be null when the tracker has no location yet.
        final Location loc = this.mapSearchFragment.mApp.getLocationTracker().getLastKnownLocation();
        if (!this.mapSearchFragment.mApp.getLocationTracker().isGPSEnabled()) {
            // With GPS off, the user is offered the location settings screen, opened with request
            // code 5.
            new AlertDialog.Builder(this.mapSearchFragment.getActivity()).setTitle(null).setMessage(R.string._please_enable_gps).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    mapSearchFragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog.
                public void onClick(DialogInterface dialog, int i) {
                }
            }).show();
        } else if (loc == null || this.mapSearchFragment.mApp.getLocationTracker().getFixQuality() != 0) {
            // This branch runs when there is no location or the tracker reports any fix quality
            // other than 0. The map does not move.
            this.mapSearchFragment.showAlertDialog(this.mapSearchFragment.getString(R.string._unable_to_find_your_location));
        } else {
            // Coords takes longitude first, then latitude.
            this.mapSearchFragment.moveToLocation(false, new Coords(loc.getLongitude(), loc.getLatitude()), 15, 30);
        }
    }
}
