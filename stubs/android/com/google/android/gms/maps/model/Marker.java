// Stand-in for Play services' Marker (Google Maps is not available here); the icon is the plain bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;

public final class Marker {
    private final List<Marker> mMap;
    private LatLng mPosition;
    private Bitmap mIcon;
    float mAnchorU = 0.5f, mAnchorV = 1f;
    private boolean mVisible = true;

    public Marker(List<Marker> map, LatLng position) {
        mMap = map;
        mPosition = position;
    }

    public LatLng getPosition() { return mPosition; }
    public void setPosition(LatLng position) { mPosition = position; }
    public Bitmap getIcon() { return mIcon; }
    public void setIcon(Bitmap icon) { mIcon = icon; }
    public void setAnchor(float u, float v) { mAnchorU = u; mAnchorV = v; }
    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public void remove() { mMap.remove(this); }

    /** Stand-in only: the icon's box on the screen when its anchor sits at p. */
    public RectF box(Point p) {
        float w = mIcon != null ? mIcon.getWidth() : 20, h = mIcon != null ? mIcon.getHeight() : 20;
        float left = p.x - mAnchorU * w, top = p.y - mAnchorV * h;
        return new RectF(left, top, left + w, top + h);
    }
}
