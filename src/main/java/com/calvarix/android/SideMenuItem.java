/*
 * Holds the data for one side-menu entry: its title, numeric id, icon resource and optional
 * section header. The setters return this, so initItems builds each entry in one chain. The static
 * ids are the values SideMenuAdapter stores as the selection and switches on in doClick.
 */
package com.calvarix.android;

import java.io.Serializable;

public class SideMenuItem implements Serializable {
  
  private String title;
  private int id;
  /**
   * Shown by the adapter only when needHeader is true; otherwise it is ignored.
   */
  private String headerTitle;
  private int iconId;
  private boolean needHeader;
  
  /**
   * MAIN MENU
   */
  public static final int FAVORITE_LIST_ID = 0;
  /**
   * The ids must stay distinct because doClick dispatches on them with a switch and the saved
   * selection stores them as plain ints.
   */
  public static final int COMMUNITY_ID = 1;
  public static final int OBSERVATION_ID = 2;
  public static final int BRIEFING_ID = 3;
  public static final int NOWCAST_ID = 4;
  public static final int FORECAST_ID = 5;
  public static final int ONSITE_REPORT_ID = 6;
  public static final int RADAR_PRECIPITATION_ID = 7;
  public static final int SATELLITE_CLOUDS_ID = 8;
  public static final int SEA_SURFACE_ID = 9;
  public static final int ACTIVE_ALERT_ID = 10;
  public static final int CONFIG_ALERT_ID = 11;
  public static final int SETUP_ID = 12;
  public static final int WIND_LIST_ID = 13;
  public static final int SEARCH_ID = 14;
  public static final int UPGRADE_ID = 15;
  public static final int LIVE_WIND_ID = 16;
  public static final int NEARBY_ID = 17;
  public static final int BUY_WEATHER_STATION_ID = 18;
  public static final int STORM_TRACKER = 20;

  
  public String getTitle() {
    return title;
  }
  public int getId() {
    return id;
  }

  public int getIcon() {
    return iconId;
  }

  public boolean isNeedHeader() {
    return needHeader;
  }

  public String getHeaderTitle() {
    return headerTitle;
  }
  
  /**
   * Each setter returns the same instance for chaining, so the order of calls does not matter.
   */
  public SideMenuItem setTitle(String title) {
    this.title = title;
    return this;
  }

  public SideMenuItem setId(int id) {
    this.id = id;
    return this;
  }

  public SideMenuItem setIcon(int iconId) {
    this.iconId = iconId;
    return this;
  }

  public SideMenuItem setNeedHeader(boolean needHeader) {
    this.needHeader = needHeader;
    return this;
  }

  public SideMenuItem setHeader(String headerTitle) {
    this.headerTitle = headerTitle;
    return this;
  }
}
