package com.cyridor.app.util;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animators that move or fade a view; the caller sets duration and interpolator and starts them.
 */
public class ViewAnimators {

    public static ValueAnimator getAlphaAnimator(final View view, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    /** Fades the view and scales it with its alpha (alpha 0.2 = scale 0.2). */
    public static ValueAnimator getAlphaAndScaleAnimator(final View view, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                view.setAlpha(value);
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        return animator;
    }

    public static ValueAnimator getPositionXAnimator(final View view, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setX((Float) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    public static ValueAnimator getPositionYAnimator(final View view, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setY((Float) animation.getAnimatedValue());
            }
        });
        return animator;
    }
}
