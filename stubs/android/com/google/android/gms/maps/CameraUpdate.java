// Stand-in for Play services' CameraUpdate (Google Maps is not available here): a change of the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}
