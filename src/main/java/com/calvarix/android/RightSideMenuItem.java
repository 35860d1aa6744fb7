/*
 * Mutable holder for one menu entry's id, icon id and three texts. Each setter returns this, so an
 * entry can be built in one chain such as new RightSideMenuItem().setId(WIND_GRAPH).setTitle(t).
 */
package com.calvarix.android;

public class RightSideMenuItem {
    /**
     * Ids 0 to 4, one per entry; setId accepts any int and does not check it against these.
     */
    public static final int GENERAL_CONDITIONS = 0;
    public static final int WIND_GRAPH = 1;
    public static final int FORECAST_TABLE = 2;
    public static final int NEARBY_TIDE_SPOTS = 3;
    public static final int METADATA = 4;

    private int id;
    private int iconId;
    private String title;
    private String description;
    private String bottomTxt;

    public String getBottomTxt() {
        return bottomTxt;
    }

    public RightSideMenuItem setBottomTxt(String bottomTxt) {
        this.bottomTxt = bottomTxt;
        return this;
    }

    public int getId() {
        return id;
    }

    public RightSideMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    public int getIconId() {
        return iconId;
    }

    public RightSideMenuItem setIconId(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RightSideMenuItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public RightSideMenuItem setTitle(String title) {
        this.title = title;
        return this;
    }

}
