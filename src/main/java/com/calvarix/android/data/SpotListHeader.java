/*
 * A non-spot row for the same mixed lists as Spot: it holds a title plus text and background
 * colour ints and reports TYPE_HEADER from getListItemType.
 */
package com.calvarix.android.data;

public class SpotListHeader implements SpotListItem {
    private String locationTitle;
    private int textColor;
    private int backgroundColor;

    public SpotListHeader(String locationTitle, int textColor, int backgroundColor) {
        this.locationTitle = locationTitle;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getLocationTitle() { return locationTitle; }
    public int getTextColor() { return textColor; }
    public int getBackgroundColor() { return backgroundColor; }

    @Override
    public int getListItemType() {
        return TYPE_HEADER;
    }
}
