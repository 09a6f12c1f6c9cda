package com.cyridor.app.util;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animators that move or fade a view; the caller sets duration and interpolator and starts them.
 */
public class ViewAnimators {

    public static ValueAnimator getAlphaAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
    }

    /** Fades the view and scales it with its alpha (alpha 0.2 = scale 0.2). */
    public static ValueAnimator getAlphaAndScaleAnimator(View view, float from, float to) {
        return ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.ALPHA, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to), PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
    }

    public static ValueAnimator getPositionXAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, View.X, from, to);
    }

    public static ValueAnimator getPositionYAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, View.Y, from, to);
    }
}
