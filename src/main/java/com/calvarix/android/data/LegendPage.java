package com.calvarix.android.data;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page of the map legend pager (LegendAdapter): inflateView makes the page's view and
 * bindItems fills it with the page's items.
 */
public abstract class LegendPage {

    /**
     * Angle for direction arrows in the legend, the same sample angle the spot lists use for their
     * example arrows.
     */
    private static final float ICON_ROTATION = 190f;

    private final List<LegendItem> legendItems;

    public LegendPage(List<LegendItem> legendItems) {
        this.legendItems = legendItems;
    }

    public List<LegendItem> getLegendItems() {
        return legendItems;
    }

    public float getIconRotation() {
        return ICON_ROTATION;
    }

    public abstract View inflateView(ViewGroup container);

    public abstract void bindItems(View view);
}
