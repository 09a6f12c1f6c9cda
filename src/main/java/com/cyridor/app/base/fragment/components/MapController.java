/*
 * Wraps a MapHandler-backed map for a screen: it creates the map, turns MapHandler events into
 * MapControllerListener calls, keeps up to four single-instance markers (pickup, drop-off, my
 * location, live) and redraws the vehicle markers on live updates. The constructor starts initMap,
 * and only MapHandler's onMapInit callback runs setupMapHandler and sets mapInitialized, so
 * vehicle state exists only after that callback. Each add method creates its marker on the first
 * call and only moves it on later calls. Each remove method clears its field, so the next add
 * builds the marker again. onResume and onPause subscribe and unsubscribe the controller with the
 * live manager.
 */
package com.cyridor.app.base.fragment.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.app.FragmentManager;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.live.LiveMarkers;
import com.cyridor.app.live.VehicleItemMap;
import com.cyridor.app.managers.LiveManager.LiveListener;
import com.cyridor.app.util.ToPixelsConverter;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.map.MapHandler;
import com.cyridor.map.MapMarker;
import com.cyridor.unicab.app.R;
import com.google.android.gms.maps.GoogleMap;

/**
 * A controller for the map managed by the MapHandler wrapper
 *
 */
public class MapController implements LiveListener {

	public static interface MapCallback {
		public void onMapInit();
	}

    /**
     * The map events a screen hears; it overrides the ones it needs.
     */
    public static interface MapControllerListener extends MapCallback {
        default void onMapInit() {}
        default void onCameraMoveStarted() {}
        default void onCameraChange(Coords coords) {}
        default void onCameraIdle(Coords coords) {}
        default void onMarkerClick(ClickedMarkerType type) {}
    }

    public static enum ClickedMarkerType {
        VEHICLE
    }

    /**
     * Created in initMap, so it is set as soon as either constructor returns, though the map
     * inside may not be ready yet.
     */
    MapHandler mMapHandler;
    /**
     * Set to true only after setupMapHandler has run; addMyLocationMarker and onLiveEvent test it.
     */
    boolean mapInitialized = false;
    MapCallback mCallback;
    /**
     * Starts as a no-op listener, so calls to mListener never need a null check when the
     * MapCallback constructor is used or before the listener constructor assigns it.
     */
    MapControllerListener mListener = new MapControllerListener() {};
    /**
     * Tracks whether a camera move is under way, so that onCameraMoveStarted fires once per move
     * and not on every onCameraChange.
     */
    private boolean mCameraMoving = false;

    private FragmentManager mFragmentManager;

    private CyriDorAppBase mApp;
    private Context mContext;

    /**
     * Null until setupMapHandler runs.
     */
    VehicleItemMap mVehicleItemMap;
    private LiveMarkers mLiveMarkers;

    private MapMarker mPickupMarker = null;
    private MapMarker mDropOffMarker = null;
    private MapMarker mMyLocationMarker = null;
    private MapMarker mLiveMarker = null;

    public MapController(Context context, FragmentManager fragmentManager, MapCallback callback) {
        mApp = (CyriDorAppBase) context.getApplicationContext();
        mContext = context;
        mFragmentManager = fragmentManager;
        mCallback = callback;

        initMap();
    }

    public MapController(Context context, FragmentManager fragmentManager, MapControllerListener listener) {
        // initMap runs inside this call, before mListener is assigned, so any listener event fired
        // during construction goes to the default no-op listener.
        this(context, fragmentManager, (MapCallback) listener);
        mListener = listener;
    }

    private void initMap() {
        mMapHandler = new MapHandler();

        MapHandler.Listener listener = new MapHandler.Listener() {
            @Override
            public void onMapInit() {
                // The map is set up before mapInitialized turns true and before the callback
                // fires, so a callback that adds markers finds the map and vehicle items ready.
                setupMapHandler();
                mapInitialized = true;

                mCallback.onMapInit();
            }

            @Override
            public void onCameraChange() {
                // The first change after an idle camera reports a move start; onCameraIdle clears
                // the flag for the next move.
                if (!mCameraMoving) {
                    mCameraMoving = true;
                    mListener.onCameraMoveStarted();
                }
                mListener.onCameraChange(getCameraCoords());
            }

            @Override
            public void onMarkerClick(double lat, double lon) {
                // A click is matched to a vehicle by exact equality of both coordinates. A click
                // on any other marker, such as pickup, falls through and reports nothing.
                for (VehicleItemMap.VehicleItem item : mVehicleItemMap.getItems()) {
                    if (item.mLocation.lat == lat && item.mLocation.lon == lon) {
                        mListener.onMarkerClick(ClickedMarkerType.VEHICLE);
                        return;
                    }
                }
            }

            @Override
            public void onMapClick(double lat, double lon) {

            }

            @Override
            public void onCameraIdle() {
                mCameraMoving = false;
                mListener.onCameraIdle(getCameraCoords());
            }
        };
        mMapHandler.setListener(listener);

        mMapHandler.initMap(mContext, mFragmentManager, R.id.fragment_map_search_fragment_map, listener);
    }

    final void setupMapHandler() {
        mMapHandler.initListeners();
        // Tilt is on and rotation is off; the built-in location dot, compass, zoom and my-location
        // controls are all hidden.
        mMapHandler.setTiltGesturesEnabled(true);
        mMapHandler.setRotateGesturesEnabled(false);
        mMapHandler.setMyLocationEnabled(false);
        mMapHandler.setCompassEnabled(false);
        mMapHandler.setZoomControlsEnabled(false);
        mMapHandler.setMyLocationButtonEnabled(false);
        // Adds 57 dp of padding at the top and bottom, converted to pixels for the device density,
        // so the camera centre is computed inside the padded area.
        mMapHandler.setPadding(0, ToPixelsConverter.convertDip(mApp, 57), 0, ToPixelsConverter.convertDip(mApp, 57));

        // Vehicles (taxis) on the map
        mVehicleItemMap = new VehicleItemMap(mApp.getLiveManager(), mMapHandler);
        // LiveMarkers draws from the same VehicleItemMap that onMarkerClick searches, so clicks
        // and drawn vehicles match.
        mLiveMarkers = new LiveMarkers(mVehicleItemMap);
    }

    public Coords getCameraCoords() {
		return new Coords(mMapHandler.getCameraLongitude(), mMapHandler.getCameraLatitude());
	}

    public void addPickupMarker(Coords location) {
        // The marker is created and styled only once. Later calls just move it, so the decoded
        // bitmap is not rebuilt on every position update.
        if(mPickupMarker == null) {
            mPickupMarker = mMapHandler.addMarker(location.lat, location.lon);
            Bitmap markerPickup = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_pickup);
            Matrix matrix = new Matrix();
            // Scales the icon to 65% on both axes. For example, a 100 by 140 pixel drawable
            // becomes about 65 by 91 pixels.
            matrix.postScale(0.65f, 0.65f);
            Bitmap resizedBitmapPickup = Bitmap.createBitmap(markerPickup, 0, 0, markerPickup.getWidth(),
                    markerPickup.getHeight(), matrix, true);
            mPickupMarker.setIcon(resizedBitmapPickup);
            mPickupMarker.setVisible(true);
            // The anchor sits halfway across the icon and at its bottom edge, so the marker's
            // point rests on the coordinate.
            mPickupMarker.setAnchor(0.5f , 1.0f);
            mPickupMarker.setPosition(location.lat, location.lon);
        } else {
            mPickupMarker.setPosition(location.lat, location.lon);
        }
    }
    public void removePickupMarker() {
        if(mPickupMarker != null) {
            mPickupMarker.remove();
            // Clearing the field makes the next addPickupMarker create a new marker instead of
            // moving the removed one.
            mPickupMarker = null;
        }
    }
    /**
     * Works like addPickupMarker, but uses the drop-off drawable.
     */
    public void addDropoffMarker(Coords location) {
        if(mDropOffMarker == null) {
            mDropOffMarker = mMapHandler.addMarker(location.lat, location.lon);
            Bitmap markerDropoff = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_dropoff);
            Matrix matrix = new Matrix();
            matrix.postScale(0.65f, 0.65f);
            Bitmap resizedBitmapDropoff = Bitmap.createBitmap(markerDropoff, 0, 0, markerDropoff.getWidth(),
                    markerDropoff.getHeight(), matrix, true);
            mDropOffMarker.setIcon(resizedBitmapDropoff);
            mDropOffMarker.setVisible(true);
            mDropOffMarker.setAnchor(0.5f , 1.0f);
            mDropOffMarker.setPosition(location.lat, location.lon);
        } else {
            mDropOffMarker.setPosition(location.lat, location.lon);
        }

    }

    public void removeDropoffMarker() {
        if(mDropOffMarker != null) {
            mDropOffMarker.remove();
            mDropOffMarker = null;
        }
    }

    public void addMyLocationMarker(Coords location) {
        // Unlike the other add methods, this one does nothing until the map is initialized, so a
        // location that arrives early is dropped and not queued.
        if(mapInitialized) {
            if (mMyLocationMarker == null) {
                mMyLocationMarker = mMapHandler.addMarker(location.lat, location.lon);
                Bitmap markerMyLocation = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_my_location);
                Matrix matrix = new Matrix();
                matrix.postScale(0.65f, 0.65f);
                Bitmap resizedBitmapMyLocation = Bitmap.createBitmap(markerMyLocation, 0, 0, markerMyLocation.getWidth(),
                        markerMyLocation.getHeight(), matrix, true);
                mMyLocationMarker.setIcon(resizedBitmapMyLocation);
                mMyLocationMarker.setVisible(true);
                mMyLocationMarker.setAnchor(0.5f, 1.0f);
                mMyLocationMarker.setPosition(location.lat, location.lon);
            } else {
                mMyLocationMarker.setPosition(location.lat, location.lon);
            }
        }	
    }

    public void removeMyLocationMarker() {
        if(mMyLocationMarker != null) {
            mMyLocationMarker.remove();
            mMyLocationMarker = null;
        }
    }

    /**
     * Works like addPickupMarker, but uses the ride-tracking drawable.
     */
    public void addLiveMarker(Coords location) {
        if(mLiveMarker == null) {
            mLiveMarker = mMapHandler.addMarker(location.lat, location.lon);
            Bitmap markerLive = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_track_ride);
            Matrix matrix = new Matrix();
            matrix.postScale(0.65f, 0.65f);
            Bitmap resizedBitmapLive = Bitmap.createBitmap(markerLive, 0, 0, markerLive.getWidth(),
                    markerLive.getHeight(), matrix, true);
            mLiveMarker.setIcon(resizedBitmapLive);
            mLiveMarker.setVisible(true);
            mLiveMarker.setAnchor(0.5f , 1.0f);
            mLiveMarker.setPosition(location.lat, location.lon);
        } else {
            mLiveMarker.setPosition(location.lat, location.lon);
        }
    }
    public void removeLiveMarker() {
        if(mLiveMarker != null) {
            mLiveMarker.remove();
            mLiveMarker = null;
        }
    }
    /**
     * Reports whether the live marker exists, not its visibility flag; it turns false only after
     * removeLiveMarker.
     */
    public boolean isLiveMarkerVisible() {
        return mLiveMarker != null;
    }

    public void onPause() {
        // Unsubscribes before deactivating, which is the reverse of the order in onResume.
        mApp.getLiveManager().unsubscribe(this);
        mApp.getLiveManager().deactivate();
    }

    public void onResume() {
        // Sets the live manager's bounds from the current map view before activation, so it starts
        // with the area on screen.
        mApp.getLiveManager().setBounds(mMapHandler.getFixBounds());
        mApp.getLiveManager().activate();
        mApp.getLiveManager().subscribe(this);
    }

    public void moveToCoords(Coords coords) {
        // Only move the camera when it is not already at the given coordinates; a skipped move ends as an idle camera
        if(coords.isValid() && ((mMapHandler.getCameraLatitude() != coords.lat) || (mMapHandler.getCameraLongitude() != coords.lon))) {
            mMapHandler.moveCamera(coords.lat, coords.lon);
        } else {
            mListener.onCameraIdle(getCameraCoords());
        }
    }

    /**
     * Follows the same skip-or-idle rule as the one-argument version and passes latDiff and
     * lonDiff to MapHandler.moveCamera unchanged.
     */
    public void moveToCoords(Coords coords, int latDiff, int lonDiff) {
        if(coords.isValid() && ((mMapHandler.getCameraLatitude() != coords.lat) || (mMapHandler.getCameraLongitude() != coords.lon))) {
            mMapHandler.moveCamera(coords.lat, coords.lon, latDiff, lonDiff);
        } else {
            mListener.onCameraIdle(getCameraCoords());
        }
    }

    public void moveToBounds(double minLat, double maxLat, double minLon, double maxLon) {
        // This call does no validity or same-position check and never calls onCameraIdle itself.
        mMapHandler.moveCameraToBounds(minLat, maxLat, minLon, maxLon);
    }

    public MapHandler getMapHandler() {
        return mMapHandler;
    }

    public GoogleMap getMap() {
        return mMapHandler.getMap();
    }


    @Override
    public void onLiveEvent(int e) {
        // Only event 1 is handled; every other value is ignored.
        switch(e) {
            case 1:
                // Before map setup, mLiveMarkers and mVehicleItemMap are still null, so the event
                // is dropped.
                if (!mapInitialized)
                    return;
                // Refreshes the bounds on each update, so the live manager follows the area the
                // camera now shows.
                mApp.getLiveManager().setBounds(mMapHandler.getFixBounds());
                mLiveMarkers.updateLocations(mContext);

                // Locations are updated before markers, so markers are drawn at the new positions;
                // refresh then redraws the map.
                mLiveMarkers.updateMarkers(mContext);

                mMapHandler.refresh();

                break;
            default:
                break;
        }
    }


}
