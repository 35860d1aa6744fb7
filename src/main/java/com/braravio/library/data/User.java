/*
 * Holds one member's account details as a plain serializable bean. Every setter stores its
 * argument as given, with no checks, and every getter returns the stored value. In the shown code,
 * AddMemberRequest fills one instance from the server's user JSON and hands it to
 * WFHelper.setUser. Int fields default to 0, booleans to false and strings to null for anything
 * never set.
 */
package com.braravio.library.data;

import java.io.Serializable;

public class User implements Serializable {

    /**
     * Fixed stream version; if it changes, instances written by Java serialization under the old
     * value fail to read back with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Numeric account fields; AddMemberRequest reads them with optInt, so a key missing from the
     * response arrives here as 0 rather than failing the parse.
     */
    private int memberId;
    private int accessLevel;
    private int defaultAdsToggleState;
    private int memberLevel;
    private int nonTrialMemberLevel;
    /**
     * Flags set by AddMemberRequest through Boolean.parseBoolean on the JSON text, so only a value
     * reading "true" in any case becomes true; anything else, including a missing key, is false.
     */
    private boolean canAdsToggle;
    private boolean isApplePurchase;
    private boolean isComp;
    private boolean isOffline;
    private boolean showAds;
    private boolean showAdsToggle;
    /**
     * Text fields come from optString, so a key missing in the response is stored as an empty
     * string, not null.
     */
    private String username;
    private String memberLevelName;
    private String nonTrialMemberLevelName;
    private String email;
    private String activeProfileId;

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int member_id) {
        this.memberId = member_id;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int access_level) {
        this.accessLevel = access_level;
    }

    public int getDefaultAdsToggleState() {
        return defaultAdsToggleState;
    }

    public void setDefaultAdsToggleState(int default_ads_toggle_state) {
        this.defaultAdsToggleState = default_ads_toggle_state;
    }

    public int getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(int member_level) {
        this.memberLevel = member_level;
    }

    public int getNonTrialMemberLevel() {
        return nonTrialMemberLevel;
    }

    public void setNonTrialMemberLevel(int non_trial_member_level) {
        this.nonTrialMemberLevel = non_trial_member_level;
    }

    public boolean isCanAdsToggle() {
        return canAdsToggle;
    }

    public void setCanAdsToggle(boolean can_ads_toggle) {
        this.canAdsToggle = can_ads_toggle;
    }

    public boolean isApplePurchase() {
        return isApplePurchase;
    }

    public void setApplePurchase(boolean is_apple_purchase) {
        this.isApplePurchase = is_apple_purchase;
    }

    public boolean isComp() {
        return isComp;
    }

    public void setComp(boolean is_comp) {
        this.isComp = is_comp;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean is_offline) {
        this.isOffline = is_offline;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public void setShowAds(boolean show_ads) {
        this.showAds = show_ads;
    }

    public boolean isShowAdsToggle() {
        return showAdsToggle;
    }

    public void setShowAdsToggle(boolean show_ads_toggle) {
        this.showAdsToggle = show_ads_toggle;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String wf_username) {
        this.username = wf_username;
    }

    public String getMemberLevelName() {
        return memberLevelName;
    }

    public void setMemberLevelName(String member_level_name) {
        this.memberLevelName = member_level_name;
    }

    public String getNonTrialMemberLevelName() {
        return nonTrialMemberLevelName;
    }

    public void setNonTrialMemberLevelName(String non_trial_member_level_name) {
        this.nonTrialMemberLevelName = non_trial_member_level_name;
    }

    public String getActiveProfileId() {
        return activeProfileId;
    }

    public void setActiveProfileId(String active_profile_id) {
        this.activeProfileId = active_profile_id;
    }


    public String getEmail() {
        return email;
    }


    public void setEmail(String email) {
        this.email = email;
    }
}
