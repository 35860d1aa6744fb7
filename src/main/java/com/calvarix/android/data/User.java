/*
 * Bean for the signed-in user's account, access level and ad settings, which Gson converts to and
 * from JSON. changeProfileTo edits the stored copy of that JSON, kept in the wfPrefs
 * SharedPreferences under the currentUser key. The nested Users class holds the content URI and
 * column names for the provider's userdata table.
 */
package com.calvarix.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;

public class User {

    /**
     * Access levels rise from guest (0) through free (1) to two premium tiers (2 and 3), and the
     * value is held in accessLevel.
     */
    public static final int ACCESS_LEVEL_GUEST = 0;

    public static final int ACCESS_LEVEL_FREE = 1;

    public static final int ACCESS_LEVEL_PREMIUM1 = 2;
    public static final int ACCESS_LEVEL_PREMIUM2 = 3;

    private String email;
    private int activeProfileId;
    private int accessLevel;
    private String token;
    private String memberLevelName;
    private String username;
    private int zip;
    private int ID;
    private String memberLevel;
    private String showAds;
    private String showAdsToggle;
    private String defaultAdsToggleState;
    private String canToggleAds;
    private String primaryActivity;

    public User() {
    }

    public int getID() {
        return this.ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public int getZip() {
        return this.zip;
    }

    public void setZip(int zip) {
        this.zip = zip;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMemberLevelName() {
        return this.memberLevelName;
    }

    public void setMemberLevelName(String memberLevelName) {
        this.memberLevelName = memberLevelName;
    }

    public String getMemberLevel() {
        return this.memberLevel;
    }

    public void setMemberLevel(String memberLevel) {
        this.memberLevel = memberLevel;
    }

    public void setActiveProfileId(int activeProfileId) {
        this.activeProfileId = activeProfileId;
    }

    public int getActiveProfileId() {
        return this.activeProfileId;
    }

    public void setShowAds(String showAds) {
        this.showAds = showAds;
    }

    public String getShowAds() {
        return this.showAds;
    }

    /**
     * Changes only the stored JSON, not this object. It loads the saved user, sets its active
     * profile to newProfileID and writes it back. If no user has been saved, the empty default is
     * skipped and nothing is written.
     */
    public void changeProfileTo(Context context, int newProfileID) {
        String CURRENT_USER = "currentUser";
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("wfPrefs", 0);
        if (settings != null) {
            String jsonUser = settings.getString(CURRENT_USER, "");
            if (jsonUser != null && !jsonUser.isEmpty()) {
                Gson gson = new Gson();
                // The stored JSON is decoded into a fresh User, so any field it does not contain
                // stays at its Java default.
                User loggedInUser = (User)gson.fromJson(jsonUser, User.class);
                loggedInUser.setActiveProfileId(newProfileID);
                String userData = gson.toJson(loggedInUser);
                // commit writes synchronously and blocks until the value is saved, so a read
                // straight after it sees the new profile id.
                settings.edit().putString("currentUser", userData).commit();
            }
        }

    }

    public void setPrimaryActivity(String primaryActivity) {
        this.primaryActivity = primaryActivity;
    }

    public String getPrimaryActivity() {
        return this.primaryActivity;
    }

    /**
     * Contract for the user path. Its column constants match keys in the provider's userdata
     * projection map, which query uses to check requested columns.
     */
    public static final class Users implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.calvarix.android.data.user";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/user");
        public static final String EMAIL = "email";
        public static final String ACCESS_LEVEL = "access_level";
        public static final String PROFILE_ID = "profile_id";
        public static final String TOKEN = "token";
        public static final String USERNAME = "username";
        public static final String ZIP = "zip";
        public static final String _ID = "_id";
        public static final String MEMBER_LEVEL = "member_level";
        public static final String MEMBER_LEVEL_NAME = "member_level_name";
        public static final String SHOW_ADS = "show_ads";
        public static final String TRIAL_MSG = "trial_msg";
        public static final String MSG_ID = "msg_id";
        public static final String MSG_TITLE = "msg_title";
        public static final String MSG_MSG = "msg_msg";
        public static final String MSG_ACTIONS_LABELS = "msg_action_labels";
        public static final String MSG_ACTIONS_URLS = "msg_action_urls";
        public static final String MSG_ACTIONS_TYPES = "msg_action_types";
        public static final String MSG_EXP_TIME = "msg_exp_time";
        public static final String SHOW_ADS_TOGGLE = "show_ads_toggle";
        public static final String DEFAULT_TOGGLE_STATE = "default_ads_toggle_state";
        public static final String CAN_TOGGLE_ADS = "can_toggle_ads";

        /**
         * The private constructor means the class is never instantiated and only its constants are
         * used.
         */
        private Users() {
        }
    }

    public void setShowAdsToggle(String showAdsToggle) {
        this.showAdsToggle = showAdsToggle;
    }

    public String getShowAdsToggle() {
        return this.showAdsToggle;
    }

    public void setDefaultAdsToggleState(String defaultAdsToggleState) {
        this.defaultAdsToggleState = defaultAdsToggleState;
    }

    public String getDefaultAdsToggleState() {
        return this.defaultAdsToggleState;
    }

    public void setCanToggleAds(String canToggleAds) {
        this.canToggleAds = canToggleAds;
    }

    public String getCanToggleAds() {
        return this.canToggleAds;
    }
}
