package com.calvarix.android.data;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * One app offered to open a page: its label, icon and the ResolveInfo that starts it.
 */
public class BrowserData {

    private final String name;
    private final Drawable icon;
    private final ResolveInfo info;

    public BrowserData(String name, Drawable icon, ResolveInfo info) {
        this.name = name;
        this.icon = icon;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ResolveInfo getInfo() {
        return info;
    }
}
