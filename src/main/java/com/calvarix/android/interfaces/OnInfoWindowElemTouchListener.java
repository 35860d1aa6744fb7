package com.calvarix.android.interfaces;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * A touch listener for a {@link View} contained in a map marker info window, letting that
 * view react to presses and clicks.
 * <p/>
 * Subclasses provide the action performed when a click is confirmed.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View view;
    private Marker marker;
    private final int bgColorNormal;
    private final int bgColorPressed;
    /**
     * Created on the constructing thread's looper, so delayed confirmations run on that thread.
     */
    private final Handler handler = new Handler();
    private boolean pressed = false;
    /**
     * Clicks only if the press is still active. A cancel or a move outside within the delay clears
     * it and suppresses the click.
     */
    private final Runnable confirmClickRunnable = new Runnable() {
        public void run() {
            if (endPress())
                onClickConfirmed(view, marker);
        }
    };

    /**
     * @param view           the touchable {@link View} managed by this class
     * @param bgColorNormal  background resource of the view while not being touched
     * @param bgColorPressed background resource of the view while being touched
     */
    public OnInfoWindowElemTouchListener(View view, int bgColorNormal, int bgColorPressed) {
        this.view = view;
        this.bgColorNormal = bgColorNormal;
        this.bgColorPressed = bgColorPressed;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View vv, MotionEvent event) {
        // Touch coordinates are relative to the view, and the edges count as inside.
        if (0 <= event.getX() && event.getX() <= view.getWidth() &&
                0 <= event.getY() && event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    break;

                // Confirm the click after a short delay
                case MotionEvent.ACTION_UP:
                    // Waits 150 ms so the pressed background is visible before the click runs.
                    handler.postDelayed(confirmClickRunnable, 150);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endPress();
                    break;
                default:
                    break;
            }
        } else {
            // If the touch goes outside of the view's area
            // (like when moving finger out of the pressed button)
            // just release the press
            endPress();
        }
        // Returns false so the event is not consumed and other handlers still receive it.
        return false;
    }

    private void startPress() {
        if (!pressed) {
            pressed = true;
            // A new press drops any confirmation still pending from an earlier release.
            handler.removeCallbacks(confirmClickRunnable);
            view.setBackgroundResource(bgColorPressed);
            // Map info windows are drawn as a snapshot, so showing it again redraws the new
            // background. The marker stays null until setMarker.
            if (marker != null)
                marker.showInfoWindow();
        }
    }

    private boolean endPress() {
        if (pressed) {
            this.pressed = false;
            handler.removeCallbacks(confirmClickRunnable);
            view.setBackgroundResource(bgColorNormal);
            if (marker != null)
                marker.showInfoWindow();
            // True tells the confirmation runnable that an active press was actually ended.
            return true;
        } else
            return false;
    }

    /**
     * This is called after a successful click
     */
    protected abstract void onClickConfirmed(View v, Marker marker);
    
}
