/*
 * Stand-in for the server's payment service (/TaxiServer/Payment), part of the TaxiServer stand-in:
 * the signed-in client's billing accounts and payment cards. Cards belong to a billing service that
 * is not here, so a client has none until a test registers one with registerCard(...). In memory
 * only.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService {

    public void register(TaxiServer s) {
        // The first seeded client may bill one account that asks for a cost code and one that
        // asks for nothing (clients are seeded by SessionService, registered before this).
        try {
            JSONObject first = null;
            for (JSONObject client : s.clients.values()) {
                if (first == null || client.getLong("id") < first.getLong("id")) {
                    first = client;
                }
            }
            if (first != null) {
                addAccount(first, "Acme Corp", true, false, false);
                addAccount(first, "Globex", false, false, false);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.on("Payment", "accounts", r -> new JSONObject()
                .put("accounts", list(s.clients.get(r.client()), "accounts")));
        s.on("Payment", "cards", r -> new JSONObject()
                .put("cards", list(s.clients.get(r.client()), "cards")));
    }

    private static JSONArray list(JSONObject client, String key) throws JSONException {
        if (client.optJSONArray(key) == null) {
            client.put(key, new JSONArray());
        }
        return client.getJSONArray(key);
    }

    /** Adds a billing account to the client; the flags say which booking details it requires. */
    public static JSONObject addAccount(JSONObject client, String cname, boolean costCode, boolean project, boolean reference) throws JSONException {
        JSONArray accounts = list(client, "accounts");
        JSONObject account = new JSONObject().put("id", client.getLong("id") * 100 + accounts.length() + 1)
                .put("cname", cname).put("requires_cost_code", costCode).put("requires_project", project)
                .put("requires_reference", reference);
        accounts.put(account);
        return account;
    }

    /** What a billing service would do on a card registration: the client gets a card. Returns its id. */
    public static long registerCard(TaxiServer s, long clientId, int companyId, int processor) throws JSONException {
        long id = s.nextId();
        list(s.clients.get(clientId), "cards").put(new JSONObject().put("id", id).put("company_id", companyId)
                .put("processor", processor));
        return id;
    }
}
