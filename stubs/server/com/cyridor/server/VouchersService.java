/*
 * Stand-in for the server's voucher service (/TaxiServer/Vouchers): a referral campaign per client
 * (its code made from the client's name and id) and e-mail invites carrying that code, checked and
 * accepted, not mailed.
 */
package com.cyridor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.regex.Pattern;

public class VouchersService {
    /** Failure codes of send_invite. */
    static final int INVALID_ADDRESS = 1001;
    static final int WRONG_CODE = 1002;
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private TaxiServer mServer;

    public void register(TaxiServer s) {
        mServer = s;
        s.on("Vouchers", "get_referral_campaign", this::campaign);
        s.on("Vouchers", "send_invite", this::invite);
    }

    private String code(long client) {
        JSONObject c = mServer.clients.get(client);
        String name = c == null ? "" : c.optString("first_name").replaceAll("[^A-Za-z]", "");
        return (name.isEmpty() ? "FRIEND" : name.toUpperCase(Locale.US)) + client;
    }

    Object campaign(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        String code = code(r.client());
        return new JSONObject().put("code", code)
                .put("message", "Share " + code + ": your friends get their first ride at a discount.");
    }

    Object invite(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        String email = r.data.optString("email").trim();
        if (!ADDRESS.matcher(email).matches()) {
            throw new TaxiServer.Failure(400, INVALID_ADDRESS, "invalid e-mail address");
        }
        if (!code(r.client()).equals(r.data.optString("code"))) {
            throw new TaxiServer.Failure(400, WRONG_CODE, "not this client's code");
        }
        return new JSONObject();
    }
}
