/*
 * Handles the map search screen's confirm tap. It stores the chosen location. In
 * pickup-then-destination mode it switches the screen to destination; otherwise it reports
 * completion through the result callback. Invalid coordinates or an invalid name show the matching
 * alert instead.
 */
package com.cyridor.app.base.fragment;

import android.view.View;

import com.cyridor.unicab.app.R;

class MapSearchFragment$SetLocationClickListener implements View.OnClickListener {
    final MapSearchFragment mapSearchFragment;

    MapSearchFragment$SetLocationClickListener(MapSearchFragment mapSearchFragment) {
        this.mapSearchFragment = mapSearchFragment;
    }

    public void onClick(View view) {
        try {
            this.mapSearchFragment.setLocation();
            if (this.mapSearchFragment.mLocationType == MapSearchFragment.MapLocationType.FIRST_PICKUP_THEN_DESTINATION) {
                this.mapSearchFragment.setLocationType(false, MapSearchFragment.MapLocationType.DESTINATION);
            } else {
                this.mapSearchFragment.mResultCallback.onFinished();
            }
        } catch (MapSearchFragment.InvalidCoordsException e) {
            this.mapSearchFragment.showAlertDialog(this.mapSearchFragment.getString(R.string._map_search_invalid_coords));
        } catch (MapSearchFragment.InvalidNameException e) {
            this.mapSearchFragment.showAlertDialog(this.mapSearchFragment.getString(R.string._map_search_invalid_name));
        }
    }
}
