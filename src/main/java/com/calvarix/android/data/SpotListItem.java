/*
 * Marks each row of a mixed spot list; getListItemType returns one of the seven TYPE_ codes.
 */
package com.calvarix.android.data;

public interface SpotListItem {
    public int TYPE_SPOT = 0;
    public int TYPE_INFO = 1;
    public int TYPE_STATION_QUERY = 2;
    public int TYPE_HEADER = 3;
    public int TYPE_AD = 4;
    public int TYPE_UPGRADE = 5;
    public int TYPE_ADD_FAVORITES = 6;

    public int getListItemType();
}
