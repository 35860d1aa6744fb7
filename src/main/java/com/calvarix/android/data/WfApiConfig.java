package com.calvarix.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

/**
 * The remote app config (WfConfigApiService.getConfig, plain Gson). Each web app entry is an
 * object whose "version" is the cache-buster ("cb") id of that web app; userTips lists the ids of
 * the tips to show in the complete report.
 */
public class WfApiConfig {

    @SerializedName("complete_report_cb")
    private Map<String, String> completeReportCB;
    @SerializedName("live_wind_cb")
    private Map<String, String> liveWindCB;
    @SerializedName("storm_center_cb")
    private Map<String, String> stormCenterCB;
    @SerializedName("storm_center_cb_dev")
    private Map<String, String> stormCenterCBDev;
    @SerializedName("storm_track_cb")
    private Map<String, String> stormTrackCB;
    @SerializedName("storm_track_cb_dev")
    private Map<String, String> stormTrackCBDev;
    @SerializedName("user_tips")
    private ArrayList<Integer> userTips;

    public Map<String, String> getCompleteReportCB() {
        return completeReportCB;
    }

    public Map<String, String> getLiveWindCB() {
        return liveWindCB;
    }

    public Map<String, String> getStormCenterCB() {
        return stormCenterCB;
    }

    public Map<String, String> getStormCenterCBDev() {
        return stormCenterCBDev;
    }

    public Map<String, String> getStormTrackCB() {
        return stormTrackCB;
    }

    public Map<String, String> getStormTrackCBDev() {
        return stormTrackCBDev;
    }

    public ArrayList<Integer> getUserTips() {
        return userTips;
    }
}
