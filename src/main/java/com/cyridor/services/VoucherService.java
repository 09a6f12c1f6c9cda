/*
 * Wraps the voucher endpoints that share one path. getReferralCampaign sends a GET with no data
 * and no tag. sendInvite sends a POST with the email, message and code, and adapts
 * JSONResponseListener to the invite callback. The reply's data is ignored on success, and a
 * failure passes its code on unchanged.
 */
package com.cyridor.services;

import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's voucher requests: the client's referral campaign and e-mail invites with its code. */
public class VoucherService {
    static final String PATH = "/TaxiServer/Vouchers";

    public static void getReferralCampaign(JSONResponseListener l) {
        JSONRequest.get(PATH, "get_referral_campaign", null, null, l);
    }

    /**
     * A null email, message or code is left out of the request, since org.json's put with a null
     * value removes the key.
     */
    public static void sendInvite(String email, String message, String code, final VoucherService$VoucherSendInviteCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
            data.put("message", message);
            data.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONRequest.post(PATH, "send_invite", data, null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject reply) {
                callback.onSuccess();
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                callback.onFailure(code);
                return code;
            }
        });
    }
}
