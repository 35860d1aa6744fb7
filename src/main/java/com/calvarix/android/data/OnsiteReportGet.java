/*
 * Represents a report received from the server and doubles as an item for map marker clustering.
 * Gson fills the fields from the snake_case keys named on them, and any key missing from the
 * response leaves the field at its Java default. For clustering, getPosition turns lat and lon
 * into a LatLng, while title, snippet and z-index are returned as null. markerBitmap has no
 * annotation and is set by callers to hold a marker image for this item.
 */
package com.calvarix.android.data;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

public class OnsiteReportGet implements ClusterItem {

    @SerializedName("age_minutes")
    private int ageMinutes; // time elapsed from this report was added

    @SerializedName("app_name")
    private String appName;

    /**
     * Avg, gust and lull are primitives, so a missing key leaves 0.0, the same as a reported calm.
     */
    @SerializedName("avg")
    private double avg;

    @SerializedName("current_local_time")
    private String currentLocalTime;

    /**
     * The JSON key current_local_utc fills the field named currentUtcTime.
     */
    @SerializedName("current_local_utc")
    private String currentUtcTime;

    @SerializedName("gust")
    private double gust;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("lull")
    private double lull;

    @SerializedName("narrative")
    private String narrative;

    @SerializedName("notes")
    private String notes;

    @SerializedName("primary_activity")
    private String primaryActivity;

    /**
     * This id comes from the server, unlike the locally assigned id kept in OnsiteReportData.
     */
    @SerializedName("onsite_report_id")
    private long onsiteReportId;

    @SerializedName("short_url")
    private String shortUrl;

    @SerializedName("sky")
    private String sky;

    @SerializedName("timestamp_local")
    private String timestampLocal;

    @SerializedName("timestamp_utc")
    private String timestampUtc;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("timezone_short")
    private String timezoneShort;

    @SerializedName("type")
    private String type;

    /**
     * OnsiteReportData sends its mobileObsId under this same key, mobile_obs_id.
     */
    @SerializedName("mobile_obs_id")
    private String mobileObsId;

    @SerializedName("wind_desc")
    private String windDesc;

    /**
     * The direction is an int, so a missing key reads as 0. windDirText carries the server's text
     * form separately.
     */
    @SerializedName("wind_dir")
    private int windDir;

    @SerializedName("wind_dir_text")
    private String windDirText;

    /**
     * Holds an image that callers attach to this item; no code here reads or writes it apart from
     * the accessors.
     */
    private Bitmap markerBitmap;

    public int getAgeMinutes() {
        return ageMinutes;
    }

    public void setAgeMinutes(int ageMinutes) {
        this.ageMinutes = ageMinutes;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCurrentLocalTime() {
        return currentLocalTime;
    }

    public void setCurrentLocalTime(String currentLocalTime) {
        this.currentLocalTime = currentLocalTime;
    }

    public String getCurrentUtcTime() {
        return currentUtcTime;
    }

    public void setCurrentUtcTime(String currentUtcTime) {
        this.currentUtcTime = currentUtcTime;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getOnsiteReportId() {
        return onsiteReportId;
    }

    public void setOnsiteReportId(long onsiteReportId) {
        this.onsiteReportId = onsiteReportId;
    }

    public String getPrimaryActivity() {
        return primaryActivity;
    }

    public void setPrimaryActivity(String primaryActivity) {
        this.primaryActivity = primaryActivity;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getSky() {
        return sky;
    }

    public void setSky(String sky) {
        this.sky = sky;
    }

    public String getTimestampLocal() {
        return timestampLocal;
    }

    public void setTimestampLocal(String timestampLocal) {
        this.timestampLocal = timestampLocal;
    }

    public String getTimestampUtc() {
        return timestampUtc;
    }

    public void setTimestampUtc(String timestampUtc) {
        this.timestampUtc = timestampUtc;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWindDesc() {
        return windDesc;
    }

    public void setWindDesc(String windDesc) {
        this.windDesc = windDesc;
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
    }

    public Bitmap getMarkerBitmap() {
        return markerBitmap;
    }

    /**
     * A new LatLng is built on every call, so changing lat or lon through the setters moves the
     * item the next time clustering reads its position.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lon);
    }

    /**
     * Title and snippet are always null, so any info text for the marker must come from other
     * fields.
     */
    @Override
    public String getTitle() { return null; }

    @Override
    public String getSnippet() { return null; }

    /**
     * Returning null leaves the z-index unset.
     */
    @Override
    public Float getZIndex() { return null; }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getTimezoneShort() {
        return timezoneShort;
    }

    public void setTimezoneShort(String timezoneShort) {
        this.timezoneShort = timezoneShort;
    }

    public double getAvg() {
        return avg;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public double getGust() {
        return gust;
    }

    public void setGust(double gust) {
        this.gust = gust;
    }

    public double getLull() {
        return lull;
    }

    public void setLull(double lull) {
        this.lull = lull;
    }

    public String getMobileObsId() {
        return mobileObsId;
    }

    public void setMobileObsId(String mobileObsId) {
        this.mobileObsId = mobileObsId;
    }

    public int getWindDir() {
        return windDir;
    }

    public void setWindDir(int windDir) {
        this.windDir = windDir;
    }

    public String getWindDirText() {
        return windDirText;
    }

    public void setWindDirText(String windDirText) {
        this.windDirText = windDirText;
    }
}
