package com.cyridor.app.base.fragment;

import android.animation.ValueAnimator;

import com.cyridor.devicetracker.datatypes.Coords;

/**
 * Moves a shown value (a Float or Coords) to each new target over the given time in ms, handing
 * every step to onValueUpdate. The first target after creation or inactivate() is shown at once.
 */
public abstract class ValueAnimationController<T> {

    private final int mDuration;
    private T mValue;
    private ValueAnimator mAnimator;

    public ValueAnimationController(int duration) {
        mDuration = duration;
    }

    protected abstract void onValueUpdate(T value);

    public void animateTo(final T target) {
        stop();
        final T from = mValue;
        if (from == null) {
            show(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                show(between(from, target, animation.getAnimatedFraction()));
            }
        });
        mAnimator.start();
    }

    public void inactivate() {
        stop();
        mValue = null;
    }

    private void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void show(T value) {
        mValue = value;
        onValueUpdate(value);
    }

    @SuppressWarnings("unchecked")
    private T between(T from, T to, float f) {
        if (to instanceof Coords) {
            Coords a = (Coords) from, b = (Coords) to;
            return (T) new Coords(a.lon + (b.lon - a.lon) * f, a.lat + (b.lat - a.lat) * f);
        }
        float a = (Float) from, b = (Float) to;
        return (T) Float.valueOf(a + (b - a) * f);
    }
}
