/*
 * Keeps the map's markers in step with VehicleItemMap's items. updateMarkers adds, reskins and
 * removes markers by each item's visibility, and updateLocations only moves markers that already
 * exist. A new vehicle therefore appears only after updateMarkers runs, and updateLocations
 * between those calls just tracks positions.
 */
package com.cyridor.app.live;

import android.content.Context;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.live.LiveImageSource;

import java.util.ArrayList;
import java.util.List;

/** The live vehicles' markers on one map, with the image of each vehicle's type and colour. */
public class LiveMarkers {

    private VehicleItemMap mVehicleItemMap;
    /**
     * The items that got a marker on the last updateMarkers call. Through it, markers of vehicles
     * that have since left the map can still be found and removed.
     */
    private List<VehicleItem> mShown = new ArrayList<VehicleItem>();

    public LiveMarkers(VehicleItemMap vehicleItemMap) {
        mVehicleItemMap = vehicleItemMap;
    }

    public void updateLocations(Context context) {
        for (VehicleItem item : mVehicleItemMap.getItems()) {
            if (item.mMarker != null) {
                item.mMarker.setPosition(item.mLocation.lat, item.mLocation.lon);
            }
        }
    }

    /** Visible vehicles get a marker; hidden or gone ones lose theirs. */
    public void updateMarkers(Context context) {
        LiveImageSource images = ((CyriDorAppBase) context.getApplicationContext()).getLiveManager().getImageSource();
        List<VehicleItem> items = mVehicleItemMap.getItems();
        for (VehicleItem item : mShown) {
            // A marker goes when its vehicle is no longer among the items or has been hidden.
            if (item.mMarker != null && !(items.contains(item) && item.mVisible)) {
                item.mMarker.remove();
                item.mMarker = null;
            }
        }
        // Rebuilt below from the visible items only.
        mShown.clear();
        for (VehicleItem item : items) {
            if (item.mVisible) {
                if (item.mMarker == null) {
                    item.mMarker = mVehicleItemMap.getMapHandler().addMarker(item.mLocation.lat, item.mLocation.lon);
                    // Anchored at its centre, so the icon sits centred on the vehicle's position.
                    item.mMarker.setAnchor(0.5f, 0.5f);
                }
                // The icon is set again on every call, so a changed type or colour tag is shown. A
                // missing tag is passed as an empty string.
                LiveImageSource.BitmapPack pack = images.getBitmapPack(item.mVehicleInfo.mTags.optString("type"), item.mVehicleInfo.mTags.optString("color"));
                item.mMarker.setIcon(pack.mFullMarker);
                mShown.add(item);
            }
        }
    }
}
