/*
 * Stand-in for the server's provider service (/TaxiServer/Providers), part of the TaxiServer
 * stand-in: the taxi companies (LiveService's) a booking can be dispatched to, each with the card
 * processor its card payments go through (the one billing service). In memory only.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderService {
    /** The billing service's processor id. */
    static final int CARD_PAY_PROCESSOR = 1;

    public void register(TaxiServer s) {
        s.on("Providers", "list", r -> {
            JSONArray providers = new JSONArray();
            for (JSONObject company : LiveService.of(s).companies.values()) {
                providers.put(new JSONObject().put("dispatch_id", company.getInt("id")).put("idx", providers.length())
                        .put("name", company.getString("name")).put("card_pay_processor", CARD_PAY_PROCESSOR));
            }
            return new JSONObject().put("providers", providers);
        });
    }
}
