/*
 * Polls the live-vehicle endpoint on the main thread. activate() posts the first request at once.
 * Every reply, success or failure, calls next(), which clears the in-flight flag and, while
 * active, schedules the following request 5 s later. A successful reply refreshes the company data
 * and merges the vehicles into the uid-keyed item map, dropping any vehicle missing from the
 * reply. It then notifies the listeners outside the map lock. deactivate() stops the loop and
 * removes the vehicles' markers but keeps the items.
 */
package com.cyridor.app.managers;

import android.os.Handler;
import android.os.Looper;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.live.VehicleItemMap;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.devicetracker.datatypes.CompanyInfo;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.live.LiveImageSource;
import com.cyridor.map.FixBounds;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The live vehicles inside the map's bounds, asked from the server every few seconds while
 * active. Listeners hear event 1 after each update.
 */
public class LiveManager implements JSONResponseListener {

    public interface LiveListener {
        void onLiveEvent(int e);
    }

    /**
     * The delay in ms counts from a reply to the next request, so a full cycle takes 5 s plus the
     * request time.
     */
    static final long sInterval = 5000;

    private CyriDorAppBase mApp;
    /**
     * Both the writer here and readers elsewhere synchronise on this map itself.
     */
    private final HashMap<Integer, VehicleItem> mItemMap = new HashMap<Integer, VehicleItem>();
    private VehicleInfoMap mCompanies = new VehicleInfoMap();
    private ArrayList<LiveListener> mListeners = new ArrayList<LiveListener>();
    private VehicleItemMap mVehicleItemMap;
    private LiveImageSource mImageSource;
    private FixBounds mBounds;
    private boolean mActive = false;
    /**
     * True from sending a request until next() runs, which keeps requests from overlapping.
     */
    private boolean mRequesting = false;
    /**
     * Bound to the main looper, so polling, scheduling and the listener callbacks all run on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            request();
        }
    };

    public LiveManager(CyriDorAppBase app) {
        mApp = app;
        mVehicleItemMap = new VehicleItemMap(this, null);
    }

    /**
     * Calling this again while active does nothing. The first request is posted without the
     * interval delay.
     */
    public void activate() {
        if (!mActive) {
            mActive = true;
            mHandler.post(mPoll);
        }
    }

    /** Stops asking; the vehicles' markers leave the map until the next update after activate(). */
    public void deactivate() {
        // A request already in flight still completes. Its reply updates the map and notifies
        // listeners, but next() schedules nothing while inactive.
        mActive = false;
        mHandler.removeCallbacks(mPoll);
        synchronized (mItemMap) {
            for (VehicleItem item : mItemMap.values()) {
                if (item.mMarker != null) {
                    item.mMarker.remove();
                    item.mMarker = null;
                }
            }
        }
    }

    public void setBounds(FixBounds bounds) {
        mBounds = bounds;
    }

    public void subscribe(LiveListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void unsubscribe(LiveListener l) {
        mListeners.remove(l);
    }

    /** The live vehicles by uid; lock it while reading. */
    public Map<Integer, VehicleItem> getItemMap() {
        return mItemMap;
    }

    public VehicleItemMap getVehicleItemmap() {
        return mVehicleItemMap;
    }

    public CompanyInfo getCompanyInfo(int companyId) {
        return mCompanies.getCompany(companyId);
    }

    public LiveImageSource getImageSource() {
        // The image source is created on first use and then reused.
        if (mImageSource == null) {
            mImageSource = new LiveImageSource(mApp);
        }
        return mImageSource;
    }

    /**
     * A poll that fires while a request is outstanding does nothing. Without bounds, empty data is
     * sent.
     */
    private void request() {
        if (mRequesting) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            if (mBounds != null) {
                data.put("min_lat", mBounds.minLat).put("max_lat", mBounds.maxLat);
                data.put("min_lon", mBounds.minLon).put("max_lon", mBounds.maxLon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mRequesting = true;
        JSONRequest.get("/TaxiServer/Live", "get_vehicles", data, null, this);
    }

    private void next() {
        mRequesting = false;
        // Removing any pending poll first leaves exactly one scheduled, even if activate() posted
        // one while the request was in flight.
        mHandler.removeCallbacks(mPoll);
        if (mActive) {
            mHandler.postDelayed(mPoll, sInterval);
        }
    }

    @Override
    public void handleSuccess(String method, Object tag, JSONObject reply) {
        // Scheduling comes first, so the loop continues even if handling the reply below throws.
        next();
        mCompanies.update(null, reply.optJSONArray("companies"));
        JSONArray vehicles = reply.optJSONArray("vehicles");
        HashSet<Integer> seen = new HashSet<Integer>();
        synchronized (mItemMap) {
            for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
                JSONObject o = vehicles.optJSONObject(i);
                VehicleInfo info = VehicleInfo.fromJSON(o);
                Coords location = new Coords(o.optDouble("lon"), o.optDouble("lat"));
                seen.add(info.mUid);
                // Known vehicles are updated in place, so their existing item and marker are kept.
                // Only new uids get a new item.
                VehicleItem item = mItemMap.get(info.mUid);
                if (item == null) {
                    mItemMap.put(info.mUid, new VehicleItem(info, location));
                } else {
                    item.mVehicleInfo = info;
                    item.mLocation = location;
                }
            }
            // Removing every uid not in this reply means a reply with no vehicles array empties
            // the map.
            mItemMap.keySet().retainAll(seen);
        }
        for (LiveListener l : new ArrayList<LiveListener>(mListeners)) {
            l.onLiveEvent(1);
        }
    }

    @Override
    public int handleFailure(String method, Object tag, int code) {
        // On failure the map is left unchanged and the next poll is still scheduled.
        next();
        return code;
    }
}
