/*
 * Collects the preference key names, default values and search-order codes as public constants, so
 * every screen reads and writes the same SharedPreferences entries. Callers pass a key together
 * with a fallback of their own. PrimaryActivityDialog, for example, reads and writes
 * PRIMARY_ACTIVITY in the default shared preferences. Most defaults are strings even when they
 * hold numbers, such as DEFAULT_SEARCH_RADIUS "2", so they fit string-valued entries that callers
 * parse themselves. The string value of each key is what gets stored, not the constant's name, so
 * changing a value loses access to anything already saved under the old one.
 */
package com.calvarix.android;

/**
 * Holds only static final String and int constants, so nothing here needs an instance. Because
 * they are compile-time constants, the literals are copied into each calling class, and changing
 * one takes effect only once those callers are recompiled.
 */
public class Preferences {

    //==============================================================================================
    // Login
    //==============================================================================================

    public static final String SIGN_IN = "pref_sign_in";
    /**
     * The sign-in group mixes a pref_ prefixed key with unprefixed ones; the exact strings matter
     * because they must match entries already written on the device.
     */
    public static final String SIGNED_IN = "signed_in";
    public static final String DIALOG_SHOWN = "is_shown";
    public static final String DIALOG_USER = "user";
    public static final String DIALOG_PASS = "password";

    //==============================================================================================
    // Local favorites options
    //==============================================================================================

    public static final String LOCAL_FAVORITE_SORT = "local_favorite_sort";
    /**
     * The second-section sort has its own key, so it is saved separately from LOCAL_FAVORITE_SORT.
     */
    public static final String LOCAL_FAVORITE_SECOND_SECTION_SORT = "local_favorite_second_section_sort";

    //==============================================================================================
    // Units options
    //==============================================================================================

    public static final String DISTANCE = "distance_unit";
    public static final String TEMPERATURE = "temperature_unit";
    public static final String SPEED = "wind_speed_unit";
    /**
     * DEFAULT_DISTANCE, DEFAULT_TEMPERATURE and DEFAULT_SPEED are values, not keys; they fit as
     * fallbacks when reading the DISTANCE, TEMPERATURE and SPEED entries.
     */
    public static final String DEFAULT_DISTANCE = "km";
    public static final String DEFAULT_TEMPERATURE = "C";
    public static final String DEFAULT_SPEED = "kph";

    //==============================================================================================
    // Report duration options
    //==============================================================================================

    public static final String ONSITE_REPORTS_DURATION = "onsite_reports_duration";

    //==============================================================================================
    // Search results options
    //==============================================================================================

    public static final String SEARCH_RADIUS = "search_radius";

    /**
     * Search order codes run from 1 to 6 with no gaps and none is 0, so an unset int entry read
     * with a 0 fallback matches none of them.
     */
    public static final int SEARCH_ORDER_LATEST_READING = 1;
    public static final int SEARCH_ORDER_NAME = 2;
    public static final int SEARCH_ORDER_PROVIDER = 3;
    public static final int SEARCH_ORDER_RANK = 4;
    public static final int SEARCH_ORDER_SPEED = 5;
    public static final int SEARCH_ORDER_CUSTOM = 6;

    /**
     * Kept as a string like the other defaults; no unit is fixed here.
     */
    public static final String DEFAULT_SEARCH_RADIUS = "2";
    /**
     * Stored as a string, so it must be parsed before it can be compared with the int codes above:
     * Integer.parseInt(DEFAULT_SEARCH_ORDER) gives 5, which equals SEARCH_ORDER_SPEED.
     */
    public static final String DEFAULT_SEARCH_ORDER = "5";

    //==============================================================================================
    // Feedback options
    //==============================================================================================

    public static final String FEEDBACK = "pref_feedback";

    //==============================================================================================
    // Promotion options
    //==============================================================================================

    public static final String PROMO = "pref_promo_code";
    public static final String PROMO_ACTION = "pref_promo_action";
    public static final String SHOW_ADS = "show_ads";


    //==============================================================================================
    // Push options
    //==============================================================================================

    public static final String PUSH_SOUND_ON = "push_sound_on";
    public static final String PUSH_SOUND_NAME = "push_sound_name";

    //==============================================================================================
    // Other options
    //==============================================================================================

    public static final String SEARCH_SORT_ORDER = "sort_order_search";
    public static final String ALERTS_SORT_ORDER = "sort_order_alerts";
    public static final String FAVORITES_SORT_ORDER = "sort_order_favorites";
    public static final String PRIMARY_ACTIVITY = "primary_activity";
    /**
     * PrimaryActivityDialog reads PRIMARY_ACTIVITY with a null fallback rather than this value, so
     * on a fresh install that dialog shows no item checked.
     */
    public static final String DEFAULT_PRIMARY_ACTIVITY = "Fish";
    public static final String APP_STATE = "app_state";
    public static final String WIDGET_INTERVAL = "widget_update_interval";
    /**
     * Both interval defaults, "60" and "15", are numeric strings that have to be parsed to get
     * numbers; their time unit is not set here.
     */
    public static final String DEFAULT_WIDGET_INTERVAL = "60";
    public static final String DEFAULT_AUTO_REFRESH = "15";
    public static final String VERSION = "version";
    public static final String LOAD_FROM_FAVORITE = "load_from_favorite";
    public static final String AUTO_REFRESH = "auto_refresh";
    public static final String SEARCH_PARAMETER_STRING = "search_parameter_string";
    public static final String SEARCH_PARAMETER_LAT = "search_parameter_lat";
    public static final String SEARCH_PARAMETER_LON = "search_parameter_lon";
    public static final String SEARCH_PARAMETER_SPOTID = "search_parameter_spotid";
    public static final String SEARCH_OPTIONS = "search_options";
    public static final String DEFAULT_SEARCH_OPTIONS = "wind_list";
    public static final String MAP_LOCATION = "map_location";
    public static final String MAP_VS = "map_vs";
    public static final String MAP_TYPE = "map_type";
    public static final String SPOT_LATITUDE = "spot_latitude";
    public static final String SPOT_LONGITUDE = "spot_longitude";
    public static final String LAST_STATE = "last_state";
    public static final String FIRST_SEARCH = "first_search";
    public static final String SEARCH_TYPE_STATE = "search_type_state";
    public static final String MAP_OVERLAY = "map_overlay";
    public static final String MAP_COUNT = "map_count";
    public static final String TRIAL_MSG = "trial_msg";
    public static final String COMPLETE_REPORT_CB_ID = "complete_report_cb_id";
    public static final String LIVE_WIND_CB_ID = "live_wind_cb_id";
	/**
	 * Each storm key has a separate _DEV twin, so values saved for the two variants never
	 * overwrite each other.
	 */
	public static final String STORM_TRACK_CB_ID = "storm_track_cb_id";
	public static final String STORM_TRACK_CB_ID_DEV = "storm_track_cb_id_dev";
	public static final String STORM_CENTER_CB_ID = "storm_center_cb_id";
	public static final String STORM_CENTER_CB_ID_DEV = "storm_center_cb_id_dev";
    public static final String SHOW_ZOOM_BUTTONS = "show_zoom_buttons";
    public static final String SHOW_MAP_BUTTONS = "show_map_buttons";
    public static final String SHOW_NEARCAST_TOGGLE = "show_nearcast_toggle";
    public static final String SHOW_TOP_LEGEND = "show_top_legend";
    public static final String COMPLETE_REPORT_TOOLTIPS = "complete_report_tooltips";
    /**
     * Unlike the snake_case values around it, this one is camelCase; it must stay exactly
     * "storedVersion" to find the entry already saved.
     */
    public static final String STORED_VERSION_DISK_CACHE = "storedVersion";

    public static final String MODEL_ID_PREF = "model_id_pref";
    public static final String MODEL_FORMAT_PREF = "model_format_pref";

    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_MAP = "map";

    //==============================================================================================
    // Review App Usage Count Settings
    //==============================================================================================
    public static final String USAGE_COUNT_SETTINGS_KEY = "usage_count_settings_key";
    /**
     * The review-prompt keys are independent entries; nothing in this class ties the count, the
     * accept and decline flags and the decline date together.
     */
    public static final String USAGE_COUNT_UNTIL_REVIEW = "usage_count_until_review";
    public static final String ACCEPTED_TO_REVIEW_SETTINGS_KEY = "accepted_to_review_settings_key";
    public static final String DECLINED_TO_REVIEW_SETTINGS_KEY = "declined_to_review_settings_key";
    public static final String USAGE_COUNT_DATE_DECLINED = "usage_count_date_declined";
    public static final String USAGE_COUNT_DAY_LAST_CHECKED = "usage_count_day_last_checked";
    //Wind map
    public static final String OBSERVATION_MAP_MODE = "observation_map_mode";
}
