package com.calvarix.android;

/**
 * A title and a description, shown as the two labels of a list row.
 */
public class RowItem {

    private String title;
    private String desc;

    public RowItem(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
