/*
 * Merges each server description of vehicles and companies into maps that only grow: companies are
 * replaced by id, vehicles by uid, and nothing is removed. A vehicle counts as changed when its
 * JSON text differs from the text last stored for its uid, and only then are listeners told.
 * Lookups by company and vehicle id scan all stored vehicles.
 */
package com.cyridor.app.managers;

import com.cyridor.devicetracker.datatypes.CompanyInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Vehicles and their companies as the server last described them, by vehicle uid; listeners hear
 * event 1 with the uid of a vehicle whose info changed.
 */
public class VehicleInfoMap {

    public interface VehicleInfoListener {
        void onVehicleInfoEvent(int type, int vehicle_uid);
    }

    private HashMap<Integer, VehicleInfo> mVehicles = new HashMap<Integer, VehicleInfo>();
    private HashMap<Integer, String> mVehicleJson = new HashMap<Integer, String>();
    private HashMap<Integer, CompanyInfo> mCompanies = new HashMap<Integer, CompanyInfo>();
    private ArrayList<VehicleInfoListener> mListeners = new ArrayList<VehicleInfoListener>();

    /** The company's name, else the given fallback's text, else null. */
    public static String getCompanyName(VehicleInfo vehicleInfo, Object fallback, CompanyInfo companyInfo) {
        // The company applies only when no vehicle is given or the vehicle belongs to it. For
        // example, a vehicle of company 7 with company info for id 9 gives the fallback's text.
        if (companyInfo != null && (vehicleInfo == null || vehicleInfo.mCompanyId == companyInfo.mId)) {
            return companyInfo.mName;
        }
        return fallback != null ? fallback.toString() : null;
    }

    public void subscribe(VehicleInfoListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void unsubscribe(VehicleInfoListener l) {
        mListeners.remove(l);
    }

    VehicleInfo get(int companyId, int vehicleId) {
        // A linear scan, because the map is keyed by uid; the first match is returned.
        for (VehicleInfo v : mVehicles.values()) {
            if (v.mCompanyId == companyId && v.mVehicleId == vehicleId) {
                return v;
            }
        }
        return null;
    }

    CompanyInfo getCompany(int companyId) {
        return mCompanies.get(companyId);
    }

    /** Takes the server's vehicles and companies (either may be null). */
    void update(JSONArray vehicles, JSONArray companies) {
        // Companies are stored before vehicles, so a listener told of a vehicle can already look
        // up its company.
        for (int i = 0; companies != null && i < companies.length(); i++) {
            CompanyInfo c = CompanyInfo.fromJSON(companies.optJSONObject(i));
            mCompanies.put(c.mId, c);
        }
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            JSONObject o = vehicles.optJSONObject(i);
            VehicleInfo v = VehicleInfo.fromJSON(o);
            // Comparing texts keeps unchanged vehicles silent. The first description of a uid
            // always counts as a change, because no text is stored for it yet.
            if (!o.toString().equals(mVehicleJson.get(v.mUid))) {
                mVehicleJson.put(v.mUid, o.toString());
                mVehicles.put(v.mUid, v);
                for (VehicleInfoListener l : new ArrayList<VehicleInfoListener>(mListeners)) {
                    l.onVehicleInfoEvent(1, v.mUid);
                }
            }
        }
    }
}
