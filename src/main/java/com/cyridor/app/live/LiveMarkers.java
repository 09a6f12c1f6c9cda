package com.cyridor.app.live;

import android.content.Context;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.live.LiveImageSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers of the live vehicles on one map: each visible vehicle gets a marker with the image
 * of its type and colour; vehicles hidden or no longer live lose theirs.
 */
public class LiveMarkers {

    private VehicleItemMap mVehicleItemMap;
    private List<VehicleItem> mShown = new ArrayList<VehicleItem>();

    public LiveMarkers(VehicleItemMap vehicleItemMap) {
        mVehicleItemMap = vehicleItemMap;
    }

    /** Moves the markers to the vehicles' current positions. */
    public void updateLocations(Context context) {
        for (VehicleItem item : mVehicleItemMap.getItems()) {
            if (item.mMarker != null) {
                item.mMarker.setPosition(item.mLocation.lat, item.mLocation.lon);
            }
        }
    }

    /** Adds markers for visible vehicles and removes those of hidden or gone ones. */
    public void updateMarkers(Context context) {
        LiveImageSource images = ((CyriDorAppBase) context.getApplicationContext()).getLiveManager().getImageSource();
        List<VehicleItem> items = mVehicleItemMap.getItems();
        for (VehicleItem item : mShown) {
            if (item.mMarker != null && !(items.contains(item) && item.mVisible)) {
                item.mMarker.remove();
                item.mMarker = null;
            }
        }
        mShown.clear();
        for (VehicleItem item : items) {
            if (item.mVisible) {
                if (item.mMarker == null) {
                    item.mMarker = mVehicleItemMap.getMapHandler().addMarker(item.mLocation.lat, item.mLocation.lon);
                    item.mMarker.setAnchor(0.5f, 0.5f);
                }
                LiveImageSource.BitmapPack pack = images.getBitmapPack(item.mVehicleInfo.mTags.optString("type"), item.mVehicleInfo.mTags.optString("color"));
                item.mMarker.setIcon(pack.mFullMarker);
                mShown.add(item);
            }
        }
    }
}
