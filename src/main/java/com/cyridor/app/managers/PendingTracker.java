package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;

/**
 * Keeps the tracker of the job the client is following.
 */
public class PendingTracker {
    private ActiveJobTracker mActiveJobTracker;

    public PendingTracker(CyriDorAppBase app) {
        mActiveJobTracker = new ActiveJobTracker(app);
    }

    public ActiveJobTracker getActiveJobTracker() {
        return mActiveJobTracker;
    }
}
