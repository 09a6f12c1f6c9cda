package com.cyridor.common.data.payment.voucher;

/** A referral campaign: the code to share and the message that goes with it. */
public class CampaignInfo {
    public String code;
    public String message;
}
