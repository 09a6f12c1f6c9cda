/*
 * Base activity that owns one GoogleApiClient, connected between onStart and onStop, and forwards
 * each connected or suspended callback to every GoogleAPIFragment in the support fragment manager
 * as the same state-changed event.
 */
package com.cyridor.app.base.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.cyridor.app.base.fragment.GoogleAPIFragment;
import com.google.android.gms.common.api.GoogleApiClient;

/** Holds the Google API client while started; its GoogleAPIFragments hear when the client's state changes. */
public class GoogleAPIActionBarActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {

    public enum GoogleAPIEvent {
        GOOGLE_API_STATE_CHANGED
    }

    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so getGoogleApiClient already returns the client while
        // fragments are being restored inside super.onCreate.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).build();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on each start and disconnects on each stop, so the client is connected only
        // between those two calls.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        notifyGoogleAPIFragments(GoogleAPIEvent.GOOGLE_API_STATE_CHANGED);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        notifyGoogleAPIFragments(GoogleAPIEvent.GOOGLE_API_STATE_CHANGED);
    }

    private void notifyGoogleAPIFragments(GoogleAPIEvent event) {
        // Only this manager's own fragments are checked; child fragments nested inside them get no
        // event.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GoogleAPIFragment) {
                ((GoogleAPIFragment) fragment).onGoogleAPIEvent(event);
            }
        }
    }
}
