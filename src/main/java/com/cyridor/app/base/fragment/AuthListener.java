package com.cyridor.app.base.fragment;

/**
 * Told how a sign-in on SigninFragment ended.
 */
public interface AuthListener {
    void onLoginSuccess();

    void onLoginFail();

    void onConnectionFailure(ResponseState responseState);
}
