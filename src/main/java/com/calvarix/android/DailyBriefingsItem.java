package com.calvarix.android;

/**
 * One operational forecast of the briefings list. type is "daily" or another value for the
 * extended forecasts.
 */
public class DailyBriefingsItem {

    private int id;
    private String name;
    private String type;

    public DailyBriefingsItem(int id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
