// Stand-in for Play services' UiSettings (Google Maps is not available here): the switches are kept;
// the stand-in map draws no controls and knows only drag gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mTilt = true, mRotate = true, mCompass = true, mZoomControls, mMyLocationButton = true;

    public void setTiltGesturesEnabled(boolean enabled) { mTilt = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { mRotate = enabled; }
    public void setCompassEnabled(boolean enabled) { mCompass = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }
}
