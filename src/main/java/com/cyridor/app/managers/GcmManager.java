package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications. No push service is set up here, so the app has no push token: the notify
 * JSON sent with a booking says so.
 */
public class GcmManager {
    private final CyriDorAppBase mApp;

    public GcmManager(CyriDorAppBase app) {
        mApp = app;
    }

    /** How the server can notify this app of its jobs: {"push":false,"service":"none"}. */
    public JSONObject getNotifyJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("push", false);
            o.put("service", "none");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
