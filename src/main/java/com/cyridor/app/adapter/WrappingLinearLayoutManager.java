package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A linear layout manager whose list takes the height of all its rows (for a list inside a
 * scroll view): the support library's auto-measure, always on in LinearLayoutManager.
 */
public class WrappingLinearLayoutManager extends LinearLayoutManager {

    public WrappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
