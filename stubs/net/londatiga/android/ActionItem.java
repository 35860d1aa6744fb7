// Stands in for londatiga's QuickAction popup (net.londatiga.android.ActionItem, never published to a registry).
// Working replacement: one entry of a QuickAction (id, title, icon).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private final int actionId;
    private String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
