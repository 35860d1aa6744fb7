/*
 * Holds one on-site observation: position, wind, temperature, activity and a free-text note.
 * Callers build it with setters that each return this, so a report can be assembled in one chained
 * expression. Fields with Gson annotations map to the JSON keys named on them. toCv copies most
 * fields into ContentValues under snake_case column keys, and several of those keys differ from
 * the JSON names.
 */
package com.calvarix.android.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OnsiteReportData implements Parcelable {

    /**
     * Every new instance starts with this id until setId assigns a real local one.
     */
    public static final long UNKNOWN_ID = -1;

    private long id = UNKNOWN_ID;

    @SerializedName("mobile_obs_id")
    @Expose
    private String mobileObsId;

    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    @SerializedName("timezone")
    @Expose
    private String timezone;

    @SerializedName("applicationIdentifier")
    @Expose
    private String appId;

    @SerializedName("uniqueIdentifier")
    @Expose
    private String uniqueId;

    @SerializedName("latitude")
    @Expose
    private double latitude;

    @SerializedName("longitude")
    @Expose
    private double longitude;

    /**
     * Temperature, gust, average and direction are boxed, so they can stay null when not reported;
     * toCv stores such nulls as null column values.
     */
    @SerializedName("temperature")
    @Expose
    private Double temperature;

    /**
     * Lull and the coordinates are primitives, so an unset value reads as 0.0 and cannot be told
     * apart from a real zero.
     */
    @SerializedName("windLull")
    @Expose
    private double lull;

    @SerializedName("windGust")
    @Expose
    private Double gust;

    @SerializedName("windAvg")
    @Expose
    private Double avg;

    @SerializedName("windDir")
    @Expose
    private Integer direction;

    @SerializedName("primaryActivity")
    @Expose
    private String primaryActivity;

    @SerializedName("note")
    @Expose
    private String note;

    /**
     * These three fields carry no Gson annotations and are filled only through their setters.
     */
    private long serverId;
    private String narrative;
    private String link;

    public long getId() {
        return id;
    }

    public OnsiteReportData setId(long id) {
        this.id = id;
        return this;
    }

    public String getMobileObsId() {
        return mobileObsId;
    }

    public OnsiteReportData setMobileObsId(String mobileObsId) {
        this.mobileObsId = mobileObsId;
        return this;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public OnsiteReportData setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public OnsiteReportData setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public OnsiteReportData setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public OnsiteReportData setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public OnsiteReportData setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public OnsiteReportData setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public double getLull() {
        return lull;
    }

    public OnsiteReportData setLull(double lull) {
        this.lull = lull;
        return this;
    }

    public Double getGust() {
        return gust;
    }

    public OnsiteReportData setGust(Double gust) {
        this.gust = gust;
        return this;
    }

    public Double getAvg() {
        return avg;
    }

    public OnsiteReportData setAvg(Double avg) {
        this.avg = avg;
        return this;
    }

    public Integer getDirection() {
        return direction;
    }

    public OnsiteReportData setDirection(Integer direction) {
        this.direction = direction;
        return this;
    }

    public String getPrimaryActivity() {
        return primaryActivity;
    }

    public OnsiteReportData setPrimaryActivity(String primaryActivity) {
        this.primaryActivity = primaryActivity;
        return this;
    }

    public String getNote() {
        return note;
    }

    public OnsiteReportData setNote(String note) {
        this.note = note;
        return this;
    }

    public String getNarrative() {
        return narrative;
    }

    public OnsiteReportData setNarrative(String narrative) {
        this.narrative = narrative;
        return this;
    }

    /**
     * The primitive is boxed on return, so this never returns null. The setter unboxes its
     * argument, so passing null throws NullPointerException.
     */
    public Long getServerId() {
        return serverId;
    }

    public OnsiteReportData setServerId(Long serverId) {
        this.serverId = serverId;
        return this;
    }

    public Double getTemperature() {
        return temperature;
    }

    public OnsiteReportData setTemperature(Double temperature) {
        this.temperature = temperature;
        return this;
    }

    public String getLink() {
        return link;
    }

    public OnsiteReportData setLink(String link) {
        this.link = link;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The column keys differ from the JSON keys in several places: for example, appId goes to
     * app_id rather than applicationIdentifier, and primaryActivity goes to primary_activity. The
     * id, temperature and link fields are not copied. The server id is written as a primitive, so
     * an unset value stores 0.
     */
    public ContentValues toCv() {
        ContentValues values = new ContentValues();
        values.put("mobile_obs_id", mobileObsId);
        values.put("timestamp", timestamp);
        values.put("timezone", timezone);
        values.put("app_id", appId);
        values.put("unique_id", uniqueId);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("lull", lull);
        values.put("gust", gust);
        values.put("avg", avg);
        values.put("direction", direction);
        values.put("primary_activity", primaryActivity);
        values.put("note", note);
        values.put("narrative", narrative);
        values.put("server_id", serverId);
        return values;
    }
}
