/*
 * Drives one ValueAnimator over the view's alpha and derives the vertical offset from that same
 * value, so the fade and the slide always stay in step. Each new request cancels the running
 * animator and starts a new one from the view's current alpha, so reversing half-way continues
 * from where the view is. mDirection remembers the last requested direction, and the optional
 * listener hears when each uncancelled animation starts and stops.
 */
package com.cyridor.app.base.fragment.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cyridor.app.util.ToPixelsConverter;

/**
 * Shows a bubble by sliding it up into place while it fades in, and hides it by sliding it 20 dp
 * down while it fades out; a hidden bubble is INVISIBLE. Asking for the state it is already
 * heading to does nothing.
 */
public class PositionAnimator {

    public enum Direction {
        SHOW, HIDE
    }

    public interface PositionAnimationListener {
        void OnAnimationStart(Direction direction);
        void OnAnimationStop(Direction direction);
    }

    private View mView;
    private PositionAnimationListener mListener;
    /**
     * 20 dp in pixels, the distance below its place where a fully hidden view sits.
     */
    private float mOffset;
    /**
     * null until the first request, so the very first show or hide always animates.
     */
    private Direction mDirection = null;
    private ValueAnimator mAnimator = null;

    public PositionAnimator(Context context, View view) {
        this(context, view, null);
    }

    public PositionAnimator(Context context, View view, PositionAnimationListener listener) {
        mView = view;
        mListener = listener;
        mOffset = ToPixelsConverter.convertDip(context, 20);
    }

    public void showBubble() {
        animate(Direction.SHOW);
    }

    public void hideBubble() {
        animate(Direction.HIDE);
    }

    public void hideBubbleInstant() {
        animate(Direction.HIDE);
        if (mAnimator != null) {
            // end() jumps to alpha 0 and runs onAnimationEnd without a cancel, so the view turns
            // INVISIBLE and the listener gets its stop event at once.
            mAnimator.end();
        }
    }

    private void animate(final Direction direction) {
        // Repeating the current direction must not restart, since a restart would begin again from
        // the current alpha and resend the start event.
        if (mDirection == direction) {
            return;
        }
        mDirection = direction;
        if (mAnimator != null) {
            // Cancelling makes the old animator's own end callback skip its work. Without this, an
            // interrupted hide could still set INVISIBLE on a view that is now being shown.
            mAnimator.cancel();
        }
        // For example, at alpha 0.5 a show runs from 0.5 to 1 over the same 200 ms.
        mAnimator = ValueAnimator.ofFloat(mView.getAlpha(), direction == Direction.SHOW ? 1f : 0f);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                mView.setAlpha(alpha);
                // Alpha 1 gives offset 0, alpha 0 gives the full 20 dp, and alpha 0.5 gives 10 dp
                // below its place.
                mView.setTranslationY((1f - alpha) * mOffset);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Kept per animator. Android's cancel() calls onAnimationCancel and then
            // onAnimationEnd, so this flag is what tells an interrupted run from a finished one.
            private boolean mCanceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                if (direction == Direction.SHOW) {
                    // Made VISIBLE at the start so the fade-in can be seen. A hide leaves the view
                    // visible until it has faded out.
                    mView.setVisibility(View.VISIBLE);
                }
                if (mListener != null) {
                    mListener.OnAnimationStart(direction);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    if (direction == Direction.HIDE) {
                        mView.setVisibility(View.INVISIBLE);
                    }
                    if (mListener != null) {
                        mListener.OnAnimationStop(direction);
                    }
                }
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(200);
        mAnimator.start();
    }
}
