package com.cyridor.services;

/** The outcome of an invite: sent, or the server's failure code. */
public interface VoucherService$VoucherSendInviteCallback {
    void onSuccess();

    void onFailure(int reason);
}
