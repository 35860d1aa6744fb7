// Stands in for jfeinstein10's SlidingMenu library (not served by any registry).
// Working replacement: an androidx DrawerLayout whose start drawer is the behind (menu) view.
// Only the members StartActivity calls are here.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

public class SlidingMenu extends DrawerLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout content;
    private final FrameLayout behind;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private int touchmodeMarginThreshold;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        behind = new FrameLayout(context);
        behind.setClickable(true); // taps on the menu don't fall through to the content
        addView(behind, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                applyLockMode();
            }
        });
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Only LEFT exists: the menu is the start drawer. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** TOUCHMODE_NONE keeps the menu from being swiped open; the other modes allow the edge swipe. */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
        applyLockMode();
    }

    public void setTouchModeBehind(int mode) {
        touchModeBehind = mode;
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        touchmodeMarginThreshold = threshold;
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
    }

    /** The width of the content left visible when the menu is open; the menu takes the rest. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    /** How far the content darkens (0..1) while the menu is open. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        setScrimColor(Color.argb(Math.round(Math.max(0f, Math.min(1f, degree)) * 255), 0, 0, 0));
    }

    /** True while any part of the menu is on screen, opening or closing included. */
    public boolean isMenuShowing() {
        return isDrawerVisible(behind);
    }

    public void showMenu() {
        openDrawer(behind);
    }

    public void toggle() {
        if (isMenuShowing()) {
            closeDrawer(behind);
        } else {
            openDrawer(behind);
        }
    }

    // A lock closes an open drawer at once, so a new lock waits until the menu is closed.
    private void applyLockMode() {
        if (!isMenuShowing()) {
            setDrawerLockMode(touchModeAbove == TOUCHMODE_NONE ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED, behind);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        behind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
