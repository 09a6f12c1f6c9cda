package com.cyridor.app.live;

import com.cyridor.app.managers.LiveManager;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.map.MapHandler;
import com.cyridor.map.MapMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The live vehicles of the LiveManager as one map shows them: the items are shared with the
 * LiveManager (keyed by the vehicle's uid), the map handler is this map's.
 */
public class VehicleItemMap {

    /**
     * One live vehicle: its info and position from the server, the selection and visibility the
     * screens set, and its marker (kept by LiveMarkers).
     */
    public static class VehicleItem {
        public VehicleInfo mVehicleInfo;
        public Coords mLocation;
        public MapMarker mMarker;
        public boolean mSelected = false;
        public boolean mVisible = true;
        // Selecting a vehicle hides the other vehicles of its company that have this set.
        public boolean mClearOthers = true;

        public VehicleItem(VehicleInfo info, Coords location) {
            mVehicleInfo = info;
            mLocation = location;
        }

        public int getCompanyId() {
            return mVehicleInfo.mCompanyId;
        }
    }

    private LiveManager mLiveManager;
    private MapHandler mMapHandler;

    public VehicleItemMap(LiveManager liveManager, MapHandler mapHandler) {
        mLiveManager = liveManager;
        mMapHandler = mapHandler;
    }

    public MapHandler getMapHandler() {
        return mMapHandler;
    }

    /** Every live vehicle. */
    public List<VehicleItem> getItems() {
        Map<Integer, VehicleItem> items = mLiveManager.getItemMap();
        synchronized (items) {
            return new ArrayList<VehicleItem>(items.values());
        }
    }

    /** The live vehicles of one company. */
    public List<VehicleItem> getItems(int companyId) {
        List<VehicleItem> list = new ArrayList<VehicleItem>();
        for (VehicleItem item : getItems()) {
            if (item.getCompanyId() == companyId) {
                list.add(item);
            }
        }
        return list;
    }

    /** Hides (true) or shows again (false) every vehicle that is not selected. */
    public void setInactiveVehiclesInvisible(boolean invisible) {
        for (VehicleItem item : getItems()) {
            if (!item.mSelected) {
                item.mVisible = !invisible;
            }
        }
    }
}
