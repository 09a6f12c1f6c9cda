/*
 * Puts a GoogleMap into a fragment container and forwards the map's camera, click and marker
 * events to one Listener. It also offers camera moves, markers and a single target route line.
 * initMap must run first: it creates the map and commits a MapFragment whose view is the map's own
 * view, and that fragment reports onMapInit once its view exists. initListeners needs initMap to
 * have run and a non-null listener, because its hooks call mListener without checking it.
 * refresh() measures the target line, and optionally the route's start, and moves the camera to
 * fit them when any point lies outside the visible region.
 */
package com.cyridor.map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.base.activity.map.RoutePolyline;
import com.cyridor.devicetracker.datatypes.Coords;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/** Wraps a GoogleMap shown in a child fragment: camera, markers, the target route and the listener of its events. */
public class MapHandler {

    /**
     * onMapInit comes from MapFragment.onViewCreated. The other callbacks come through the hooks
     * that initListeners installs on the map.
     */
    public interface Listener {
        void onMapInit();
        void onCameraChange();
        void onCameraIdle();
        void onMapClick(double lat, double lon);
        void onMarkerClick(double lat, double lon);
    }

    /** The plain child fragment that shows the map's view; its view being created is the map's init. */
    public static class MapFragment extends Fragment {
        /**
         * Set by initMap before the transaction is committed. When it is null, as for a fragment
         * built any other way, the fragment shows an empty View and reports no init.
         */
        MapHandler mHandler;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mHandler != null ? mHandler.mMap.getView() : new View(getActivity());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            if (mHandler != null && mHandler.mListener != null) {
                mHandler.mListener.onMapInit();
            }
        }
    }

    /**
     * Package-visible so that MapFragment can hand out the map's view. It is null until initMap
     * runs, so every camera, marker and line method needs initMap first.
     */
    GoogleMap mMap;
    /**
     * Checked for null in MapFragment, but read without a check by the hooks that initListeners
     * installs.
     */
    Listener mListener;
    /**
     * The route whose start refresh() can keep in view. It is stored together with each new target
     * line.
     */
    private RoutePolyline mRoutePolyline;
    /**
     * The single target line on the map. It is null until the first setTargetPolyline call, and
     * each later call replaces it.
     */
    private GoogleMap.Polyline mTargetPolyline;
    /**
     * Both follow flags start off, so refresh() changes nothing until one of them is set.
     */
    private boolean mFollowTargetPolyline = false;
    private boolean mFollowTargetMarker1 = false;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The listener is set here, so setListener is only needed to swap it later. replace() drops
     * whatever fragment held the container before. commit() is asynchronous, so onMapInit arrives
     * after this call returns, not during it.
     */
    public void initMap(Context context, FragmentManager fragmentManager, int containerId, Listener listener) {
        mListener = listener;
        mMap = new GoogleMap(context);
        MapFragment fragment = new MapFragment();
        fragment.mHandler = this;
        fragmentManager.beginTransaction().replace(containerId, fragment).commit();
    }

    public void initListeners() {
        mMap.setOnCameraMoveListener(() -> mListener.onCameraChange());
        mMap.setOnCameraIdleListener(() -> mListener.onCameraIdle());
        mMap.setOnMarkerClickListener(marker -> {
            mListener.onMarkerClick(marker.getPosition().latitude, marker.getPosition().longitude);
            return true;
        });
        mMap.setOnMapClickListener(point -> mListener.onMapClick(point.latitude, point.longitude));
    }

    public GoogleMap getMap() {
        return mMap;
    }

    // The stand-in map has no gestures but drags, no controls and no location layer: nothing to switch.
    public void setTiltGesturesEnabled(boolean enabled) {}
    public void setRotateGesturesEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setMyLocationEnabled(boolean enabled) {}

    public void setPadding(int left, int top, int right, int bottom) {
        mMap.setPadding(left, top, right, bottom);
    }

    public double getCameraLatitude() {
        return mMap.getCameraPosition().target.latitude;
    }

    public double getCameraLongitude() {
        return mMap.getCameraPosition().target.longitude;
    }

    /**
     * Reuses the current zoom and tilt, so only the centre of the view moves.
     */
    public void moveCamera(double lat, double lon) {
        moveCamera(lat, lon, mMap.getCameraPosition().zoom, mMap.getCameraPosition().tilt);
    }

    public void moveCamera(double lat, double lon, float zoom, float tilt) {
        mMap.moveCamera(new CameraPosition(new LatLng(lat, lon), zoom, tilt));
    }

    /**
     * The southwest corner takes the minimums and the northeast corner the maximums, the same
     * layout that getFixBounds reads back.
     */
    public void moveCameraToBounds(double minLat, double maxLat, double minLon, double maxLon) {
        mMap.moveCamera(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)));
    }

    /**
     * Turns the projection's visible region into a FixBounds with the same corner mapping that
     * moveCameraToBounds uses. refresh() compares the target's box against this result.
     */
    public FixBounds getFixBounds() {
        LatLngBounds visible = mMap.getProjection().getVisibleRegion().latLngBounds;
        FixBounds bounds = new FixBounds();
        bounds.minLat = visible.southwest.latitude;
        bounds.maxLat = visible.northeast.latitude;
        bounds.minLon = visible.southwest.longitude;
        bounds.maxLon = visible.northeast.longitude;
        return bounds;
    }

    /**
     * Each call adds a new marker to the map. The returned wrapper is the caller's only handle for
     * moving, hiding or removing it.
     */
    public MapMarker addMarker(double lat, double lon) {
        return new MapMarker(mMap.addMarker(new LatLng(lat, lon)));
    }

    /** The route drawn as the map's target line; its points are set with setTargetPolylinePoints. */
    public void setTargetPolyline(RoutePolyline polyline) {
        // Removing the old line first keeps at most one target line on the map.
        if (mTargetPolyline != null) {
            mTargetPolyline.remove();
        }
        mRoutePolyline = polyline;
        // This class gives the new line no points until setTargetPolylinePoints is called.
        mTargetPolyline = mMap.addPolyline();
    }

    /**
     * Needs setTargetPolyline to have run first, since mTargetPolyline is used without a null
     * check. The whole point list is replaced each time, in the order given.
     */
    public void setTargetPolylinePoints(List<Coords> points) {
        List<LatLng> line = new ArrayList<LatLng>();
        for (Coords c : points) {
            line.add(new LatLng(c.lat, c.lon));
        }
        mTargetPolyline.setPoints(line);
    }

    /** While set, refresh() brings the target line back into view when part of it is outside. */
    public void setFollowTargetPolyline(boolean follow) {
        mFollowTargetPolyline = follow;
    }

    /** While set, refresh() brings the target line's start back into view when it is outside. */
    public void setFollowTargetMarker1(boolean follow) {
        mFollowTargetMarker1 = follow;
    }

    /**
     * Builds one box from the target line's points when following the line, and from the route's
     * start when following it and the start is valid. The camera moves only when that box sticks
     * out of the visible region. Example: visible latitudes 50.0 to 51.0 and line latitudes 50.2
     * to 51.3; since 51.3 > 51.0, the camera moves to the line's box. When no point is collected,
     * line stays null and nothing happens.
     */
    public void refresh() {
        FixBounds visible = getFixBounds();
        FixBounds line = null;
        if (mFollowTargetPolyline && mTargetPolyline != null) {
            for (LatLng p : mTargetPolyline.getPoints()) {
                line = expand(line, p.latitude, p.longitude);
            }
        }
        // An invalid start is skipped so that it cannot stretch the box.
        if (mFollowTargetMarker1 && mRoutePolyline != null && mRoutePolyline.getStart().isValid()) {
            line = expand(line, mRoutePolyline.getStart().lat, mRoutePolyline.getStart().lon);
        }
        // The comparisons are strict, so a box that touches the visible edges still counts as
        // inside and leaves the camera alone.
        if (line != null && (line.minLat < visible.minLat || line.maxLat > visible.maxLat
                || line.minLon < visible.minLon || line.maxLon > visible.maxLon)) {
            moveCameraToBounds(line.minLat, line.maxLat, line.minLon, line.maxLon);
        }
    }

    /**
     * Grows b to take in the point, creating b from the point when it is null. A single point
     * gives a box of zero size: (10, 20) gives latitudes 10 to 10 and longitudes 20 to 20.
     */
    private static FixBounds expand(FixBounds b, double lat, double lon) {
        if (b == null) {
            b = new FixBounds();
            b.minLat = b.maxLat = lat;
            b.minLon = b.maxLon = lon;
        }
        b.minLat = Math.min(b.minLat, lat);
        b.maxLat = Math.max(b.maxLat, lat);
        b.minLon = Math.min(b.minLon, lon);
        b.maxLon = Math.max(b.maxLon, lon);
        return b;
    }
}
