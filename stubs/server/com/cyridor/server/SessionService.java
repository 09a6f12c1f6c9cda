/*
 * Stand-in for the server's session service (/TaxiServer/Session), part of the TaxiServer stand-in:
 * signs seeded clients in by email and password (a token the app sends back as X-Session-Token),
 * signs them out and stores a client's phone. In memory only.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class SessionService {
    private TaxiServer mServer;

    public void register(TaxiServer s) {
        mServer = s;
        try {
            // One client with a verified phone, one without.
            addClient("anna@example.com", "secret", "Anna", "Berg", "+15550100");
            addClient("ben@example.com", "secret", "Ben", "Cole", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.on("Session", "login", this::login);
        s.on("Session", "logout", this::logout);
        s.on("Session", "setphone", this::setPhone);
    }

    private void addClient(String email, String password, String first, String last, String phone) throws JSONException {
        long id = mServer.nextId();
        mServer.clients.put(id, new JSONObject().put("id", id).put("email", email).put("password", password)
                .put("first_name", first).put("last_name", last).put("phone", phone)
                .put("phone_verified", !phone.isEmpty()).put("accounts", new JSONArray()));
    }

    private Object login(TaxiServer.Request r) throws Exception {
        String email = r.data.optString("email");
        for (JSONObject client : mServer.clients.values()) {
            if (client.optString("email").equalsIgnoreCase(email) && client.optString("password").equals(r.data.optString("password"))) {
                String token = UUID.randomUUID().toString();
                mServer.sessions.put(token, client.getLong("id"));
                return new JSONObject().put("token", token).put("client", profile(client))
                        .put("server_time", System.currentTimeMillis());
            }
        }
        throw new TaxiServer.Failure(401, 401, "wrong email or password");
    }

    private Object logout(TaxiServer.Request r) throws TaxiServer.Failure {
        long id = r.client();
        mServer.sessions.values().removeIf(c -> c == id);
        return null;
    }

    private Object setPhone(TaxiServer.Request r) throws Exception {
        String phone = r.data.optString("phone").replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?[0-9]{6,15}")) {
            throw new TaxiServer.Failure(400, 400, "invalid phone number");
        }
        JSONObject client = mServer.clients.get(r.client());
        client.put("phone", phone).put("phone_verified", true);
        return new JSONObject().put("client", profile(client));
    }

    /** The client as the app sees it: everything but the password. */
    private static JSONObject profile(JSONObject client) throws JSONException {
        JSONObject p = new JSONObject(client.toString());
        p.remove("password");
        return p;
    }
}
