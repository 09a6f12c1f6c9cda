// Stand-in for Play services' BitmapDescriptor (Google Maps is not available here): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Stand-in only: the image a renderer would draw. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
