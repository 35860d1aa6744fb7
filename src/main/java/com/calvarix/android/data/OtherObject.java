package com.calvarix.android.data;

/**
 * A plain list row that only has a title (EmptyItemAdapter).
 */
public class OtherObject {

    private final String title;

    public OtherObject(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
