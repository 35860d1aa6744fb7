/*
 * Handles one touch gesture at a time on a single view. DOWN starts tracking only if canDismiss
 * allows it. MOVE turns the gesture into a swipe once it is clearly horizontal, then drags and
 * fades the view. UP either animates the view off and calls onDismiss, or slides it back. CANCEL
 * always slides it back. A non-null velocityTracker marks a gesture in progress, and reset ends
 * it.
 */
package com.calvarix.android.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways. A swipe longer than half the view's width, or a fast enough
 * fling, slides the view out and calls onDismiss; a shorter one slides it back. After onDismiss the
 * view is put back in place (the callback hides it), so it shows normally when made visible again.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed is multiplied by 16, so only a strong fling dismisses
        // a short drag.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The system's short animation duration, in milliseconds, used for every slide out and
        // slide back.
        animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Clamped to at least 1 so the alpha division cannot divide by zero before the view is
        // laid out.
        int width = Math.max(view.getWidth(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means the listener gets no more events from this
                // gesture.
                if (!callbacks.canDismiss(token)) {
                    return false;
                }
                downX = event.getRawX();
                downY = event.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // The gesture must move more than the slop sideways and less than half as far
                // vertically. With slop 8 and deltaX 20, a deltaY of 9 starts a swipe but 11 does
                // not. Once set, swiping stays true until reset.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    if (view.getParent() != null) {
                        // Stops a scrolling parent from taking over the gesture once it is a
                        // swipe.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // The view fades linearly and is fully transparent at half the width. With
                    // width 400 and deltaX 100, alpha is 1 - 2*100/400 = 0.5.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Computes velocity in pixels per second, the same units as the fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean toRight = deltaX > 0;
                // width / 2 is integer division, so with width 401 the view must be dragged more
                // than 200 px.
                if (swiping && Math.abs(deltaX) > width / 2) {
                    dismiss = true;
                } else if (swiping && absVelocityX >= minFlingVelocity && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction the view was dragged.
                    dismiss = (velocityX > 0) == toRight;
                }
                if (dismiss) {
                    view.animate().translationX(toRight ? width : -width).alpha(0f).setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clears the listener so later animations on this view do not
                                    // call onDismiss again.
                                    view.animate().setListener(null);
                                    callbacks.onDismiss(view, token);
                                    view.setTranslationX(0f);
                                    view.setAlpha(1f);
                                }
                            });
                } else if (swiping) {
                    view.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
                }
                // The event counts as consumed only when it ended a swipe.
                boolean wasSwiping = swiping;
                reset();
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that was being tracked is slid back and cleared. The view snaps
                // back whether or not it had moved.
                if (velocityTracker != null) {
                    view.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
                    reset();
                }
                return false;
        }
        return false;
    }

    /**
     * Recycles the tracker and nulls it, so later MOVE and UP events are ignored until the next
     * accepted DOWN.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }
}
