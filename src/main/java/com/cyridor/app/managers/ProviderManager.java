package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The taxi providers (companies) a booking can go to, as the server lists them. */
public class ProviderManager {

    public static class Provider {
        /** The company id the job is dispatched to. */
        public int mDispatchId;
        /** The provider's place in the server's list. */
        public int mIdx;
        public String mName;
    }

    /** A provider as listed, with the card processor its card payments go through. */
    public static class ProviderListItem {
        public Provider mProvider;
        public int mCardPayProcessor;

        static ProviderListItem fromJSON(JSONObject o) {
            ProviderListItem item = new ProviderListItem();
            item.mProvider = new Provider();
            item.mProvider.mDispatchId = o.optInt("dispatch_id");
            item.mProvider.mIdx = o.optInt("idx");
            item.mProvider.mName = o.optString("name");
            item.mCardPayProcessor = o.optInt("card_pay_processor");
            return item;
        }
    }

    private final CyriDorAppBase mApp;
    private final ArrayList<ProviderListItem> mItems = new ArrayList<ProviderListItem>();

    public ProviderManager(CyriDorAppBase app) {
        mApp = app;
    }

    public ArrayList<ProviderListItem> getProviderListItems() {
        return mItems;
    }

    public void refresh() {
        JSONRequest.get("/TaxiServer/Providers", "list", null, null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                mItems.clear();
                JSONArray providers = data.optJSONArray("providers");
                for (int i = 0; providers != null && i < providers.length(); i++) {
                    mItems.add(ProviderListItem.fromJSON(providers.optJSONObject(i)));
                }
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                return code;
            }
        });
    }
}
