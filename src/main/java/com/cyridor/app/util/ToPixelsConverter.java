/*
 * Converts dip to pixels by the display density, rounded to the nearest pixel: 15 dip at density
 * 1.5 gives 22.5, so 23.
 */
package com.cyridor.app.util;

import android.content.Context;

/**
 * Density-independent pixels to screen pixels.
 */
public class ToPixelsConverter {

    public static int convertDip(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
