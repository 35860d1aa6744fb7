/*
 * Mutable Gson model of a single anemometer observation. It holds revolutions and wind speed,
 * further values under the rpm3s, rpmXs, windSpeed3s and windSpeedXs keys, and wind direction as
 * both degrees and text for true and magnetic references. It also holds timestamp and timezone
 * strings, a status code and message, and nested location and device objects. Every field has a
 * plain getter and setter with no logic, so values come only from Gson or from callers. RecordData
 * wraps one instance; AnemometerData, DataEntity and SummaryData read from it.
 */
package com.calvarix.android.sensor_recieve_data;

import com.google.gson.annotations.SerializedName;

public class AnemometerObservation {

    /**
     * Primitive doubles stay 0.0 when the JSON omits the key, so a missing reading looks the same
     * as a real zero.
     */
    @SerializedName("rpm")
    private double rpm;

    @SerializedName("windSpeed")
    private double windSpeed;

    @SerializedName("rpm3s")
    private double rpm3s;

    @SerializedName("rpmXs")
    private double rpmXs;

    @SerializedName("windSpeed3s")
    private double windSpeed3s;

    @SerializedName("windSpeedXs")
    private double windSpeedXs;

    @SerializedName("windDirectionDegreesTrue")
    private double windDirectionDegreesTrue;

    @SerializedName("windDirectionDegreesMagnetic")
    private double windDirectionDegreesMagnetic;

    @SerializedName("windDirectionStringTrue")
    private String windDirectionStringTrue;

    @SerializedName("windDirectionStringMagnetic")
    private String windDirectionStringMagnetic;

    /**
     * This text timestamp is kept as received. AnemometerData and DataEntity ignore it and format
     * RecordData's numeric timestamp instead.
     */
    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("timezone")
    private String timezone;

    /**
     * This is a boxed Integer, so unlike the double fields it stays null when the key is absent,
     * and unboxing it into an int would then throw.
     */
    @SerializedName("statusCode")
    private Integer statusCode;

    @SerializedName("statusMessage")
    private String statusMessage;

    /**
     * SummaryData dereferences this location without a null check, and DataEntity copies it into
     * each holder, so a sample meant for upload needs it set.
     */
    @SerializedName("deviceLocation")
    private DeviceLocation deviceLocation;

    @SerializedName("deviceInformation")
    private SensorDevice deviceInformation;

    /**
     * AnemometerData reads this together with getWindSpeed and both degree-direction getters.
     */
    public double getRpm() {
        return rpm;
    }

    public void setRpm(double rpm) {
        this.rpm = rpm;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public double getRpm3s() {
        return rpm3s;
    }

    public void setRpm3s(double rpm3s) {
        this.rpm3s = rpm3s;
    }

    public double getRpmXs() {
        return rpmXs;
    }

    public void setRpmXs(double rpmXs) {
        this.rpmXs = rpmXs;
    }

    public double getWindSpeed3s() {
        return windSpeed3s;
    }

    public void setWindSpeed3s(double windSpeed3s) {
        this.windSpeed3s = windSpeed3s;
    }

    public double getWindSpeedXs() {
        return windSpeedXs;
    }

    public void setWindSpeedXs(double windSpeedXs) {
        this.windSpeedXs = windSpeedXs;
    }

    /**
     * SummaryData reports this true-north value as windDir, taken from the first record only.
     */
    public double getWindDirectionDegreesTrue() {
        return windDirectionDegreesTrue;
    }

    public void setWindDirectionDegreesTrue(double windDirectionDegreesTrue) {
        this.windDirectionDegreesTrue = windDirectionDegreesTrue;
    }

    public double getWindDirectionDegreesMagnetic() {
        return windDirectionDegreesMagnetic;
    }

    public void setWindDirectionDegreesMagnetic(double windDirectionDegreesMagnetic) {
        this.windDirectionDegreesMagnetic = windDirectionDegreesMagnetic;
    }

    public String getWindDirectionStringTrue() {
        return windDirectionStringTrue;
    }

    public void setWindDirectionStringTrue(String windDirectionStringTrue) {
        this.windDirectionStringTrue = windDirectionStringTrue;
    }

    public String getWindDirectionStringMagnetic() {
        return windDirectionStringMagnetic;
    }

    public void setWindDirectionStringMagnetic(String windDirectionStringMagnetic) {
        this.windDirectionStringMagnetic = windDirectionStringMagnetic;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public DeviceLocation getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(DeviceLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public SensorDevice getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(SensorDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }
}
