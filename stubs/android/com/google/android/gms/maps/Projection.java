// Stand-in for Play services' Projection (Google Maps is not available here): Web-Mercator mapping
// between the camera's view (its centre inside the padding is the camera target) and coordinates.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap mMap;
    private final double mWorld;

    Projection(GoogleMap map) {
        mMap = map;
        mWorld = map.mTileSize * Math.pow(2, map.getCameraPosition().zoom);
    }

    /** Mercator y of a latitude on a world of size 1 (0 = north edge, 1 = south edge). */
    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    public Point toScreenLocation(LatLng location) {
        CameraPosition p = mMap.getCameraPosition();
        double x = mMap.centerX() + (location.longitude - p.target.longitude) / 360 * mWorld;
        double y = mMap.centerY() + (worldY(location.latitude) - worldY(p.target.latitude)) * mWorld;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        CameraPosition p = mMap.getCameraPosition();
        double lon = p.target.longitude + (x - mMap.centerX()) / mWorld * 360;
        double lat = latitude(worldY(p.target.latitude) + (y - mMap.centerY()) / mWorld);
        return new LatLng(lat, lon);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreen(0, mMap.getHeight());
        LatLng ne = fromScreen(mMap.getWidth(), 0);
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
