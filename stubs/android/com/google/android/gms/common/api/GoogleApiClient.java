// Stand-in for Play services' GoogleApiClient (not available here): no API behind it; connect() reports on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public static class Builder extends GoogleApiClient {
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public GoogleApiClient build() {
            return this;
        }
    }

    ConnectionCallbacks mCallbacks;
    private boolean mConnecting, mConnected;

    /**
     * Always reports success with a null hint once the main looper runs, unlike Play services,
     * where a connection may fail or be suspended.
     */
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mConnecting && !mConnected) {
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnecting = mConnected = false;
    }
}
