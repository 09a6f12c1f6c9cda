package com.cyridor.app.base.fragment;

import android.support.v4.app.Fragment;

import com.cyridor.app.base.activity.GoogleAPIActionBarActivity;
import com.cyridor.app.base.activity.GoogleAPIActionBarActivity.GoogleAPIEvent;
import com.cyridor.devicetracker.datatypes.Coords;

/** A fragment inside a GoogleAPIActionBarActivity; it hears the activity's Google API events. */
public abstract class GoogleAPIFragment extends Fragment {

    public GoogleAPIActionBarActivity getGoogleAPIActionBarActivity() {
        return (GoogleAPIActionBarActivity) getActivity();
    }

    /** The special locations (GeoJSON features) near the point: this app defines none. */
    public String getMapSpecialLocationsGeoJson(Coords coords) {
        return "[]";
    }

    public abstract void onGoogleAPIEvent(GoogleAPIEvent event);
}
