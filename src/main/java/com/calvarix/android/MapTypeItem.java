package com.calvarix.android;

/**
 * One row of the map type list. graphic and icon are drawable ids and stay null for a row without
 * them.
 */
public class MapTypeItem {

    private Integer graphic;
    private Integer icon;
    private String title;
    private int itemId;

    public Integer getGraphic() {
        return graphic;
    }

    public void setGraphic(Integer graphic) {
        this.graphic = graphic;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
