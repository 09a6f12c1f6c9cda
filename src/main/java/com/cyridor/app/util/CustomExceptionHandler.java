package com.cyridor.app.util;

import android.util.Log;

/**
 * Keeps exceptions that are caught rather than thrown: they go to the log.
 */
public class CustomExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";

    public static void saveException(Exception e) {
        Log.e(TAG, "Saved exception", e);
    }
}
