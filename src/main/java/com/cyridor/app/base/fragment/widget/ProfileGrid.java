package com.cyridor.app.base.fragment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the profiles of a shared ride's passengers.
 */
public class ProfileGrid extends LinearLayout {

    public ProfileGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
