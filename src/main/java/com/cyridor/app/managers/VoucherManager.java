/*
 * Caches the referral campaign. It requests the campaign from the voucher service on login, and on
 * any read while the cache is empty during an open session; logout clears it. This object receives
 * the service's replies, so a success fills the cache and a failure leaves it empty for the next
 * read to ask again.
 */
package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.data.payment.voucher.CampaignInfo;
import com.cyridor.services.VoucherService;
import com.cyridor.services.VoucherService$VoucherSendInviteCallback;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

/**
 * The signed-in client's referral campaign (asked from the server while signed in) and the invites
 * that share its code.
 */
public class VoucherManager implements ClientSessionManager.ClientSessionListener, JSONResponseListener {

    private CyriDorAppBase mApp;
    private CampaignInfo mReferralCampaignInfo;

    public VoucherManager(CyriDorAppBase app) {
        mApp = app;
        // Subscribing here means any later login fetches the campaign at once.
        app.getClientSessionManager().subscribe(this);
    }

    /** The campaign, or null until the server has answered (then it is asked again). */
    public CampaignInfo getReferralCampaignInfo() {
        if (mReferralCampaignInfo == null && mApp.getClientSessionManager().isSessionOpen()) {
            // Each read made while the cache is empty and a session is open sends another request,
            // and this call still returns null.
            VoucherService.getReferralCampaign(this);
        }
        return mReferralCampaignInfo;
    }

    public void sendInvite(String email, String message, String code, VoucherService$VoucherSendInviteCallback callback) {
        VoucherService.sendInvite(email, message, code, callback);
    }

    @Override
    public void onClientSessionEvent(int event, Object data) {
        if (event == ClientSessionManager.EVENT_LOGGED_IN) {
            VoucherService.getReferralCampaign(this);
        } else if (event == ClientSessionManager.EVENT_LOGGED_OUT) {
            // Cleared so the next client to sign in does not see this client's campaign.
            mReferralCampaignInfo = null;
        }
    }

    @Override
    public void handleSuccess(String method, Object tag, JSONObject reply) {
        CampaignInfo info = new CampaignInfo();
        info.code = reply.optString("code");
        info.message = reply.optString("message");
        mReferralCampaignInfo = info;
    }

    @Override
    public int handleFailure(String method, Object tag, int code) {
        return code;
    }
}
