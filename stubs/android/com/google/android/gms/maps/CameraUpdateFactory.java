// Stand-in for Play services' CameraUpdateFactory (Google Maps is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                CameraPosition p = map.getCameraPosition();
                return new CameraPosition(target, p.zoom, p.tilt, p.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    /** Centres the box and takes the largest zoom that shows it inside the view less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                CameraPosition p = map.getCameraPosition();
                double y = (Projection.worldY(bounds.southwest.latitude) + Projection.worldY(bounds.northeast.latitude)) / 2;
                LatLng target = new LatLng(Projection.latitude(y), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                double w = (bounds.northeast.longitude - bounds.southwest.longitude) / 360 * map.mTileSize;
                double h = (Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude)) * map.mTileSize;
                double zoom = p.zoom;
                if (map.getWidth() > 0 && map.getHeight() > 0) {
                    zoom = Math.min(log2((map.getWidth() - 2 * padding) / Math.max(w, 1e-9)),
                            log2((map.getHeight() - 2 * padding) / Math.max(h, 1e-9)));
                    zoom = Math.max(2, Math.min(21, zoom));
                }
                return new CameraPosition(target, (float) zoom, p.tilt, p.bearing);
            }
        };
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
