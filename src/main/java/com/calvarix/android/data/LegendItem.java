package com.calvarix.android.data;

/**
 * One map-legend entry: a label (string resource), an icon (drawable resource), and whether the
 * icon is turned to the page's icon rotation.
 */
public class LegendItem {

    private final int name;
    private final int resId;
    private final boolean visible;
    private final boolean rotate;

    public LegendItem(int name, int resId, boolean visible, boolean rotate) {
        this.name = name;
        this.resId = resId;
        this.visible = visible;
        this.rotate = rotate;
    }

    public int getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public boolean isRotate() {
        return rotate;
    }
}
