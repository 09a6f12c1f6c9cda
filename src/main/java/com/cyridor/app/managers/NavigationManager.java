package com.cyridor.app.managers;

import android.support.v4.app.FragmentActivity;

import com.cyridor.app.base.CyriDorAppBase;

/**
 * Moves between the app's screens on the current activity.
 */
public class NavigationManager {
    private final CyriDorAppBase mApp;

    public NavigationManager(CyriDorAppBase app) {
        mApp = app;
    }

    /** Leaves the current screen for the one below it on the back stack, if there is one. */
    public void navigateUp() {
        FragmentActivity activity = mApp.getInterfaceManager().getActivity();
        if (activity != null && activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
