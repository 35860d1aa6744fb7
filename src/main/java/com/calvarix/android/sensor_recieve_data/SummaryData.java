/*
 * Builds the summary section of the upload from one RecordData, the sample start time, a timezone,
 * precomputed wind statistics and the default SharedPreferences. Location and wind direction come
 * from that one record's observation. The average, maximum and minimum wind are stored as windAvg,
 * windGust and windLull.
 */
package com.calvarix.android.sensor_recieve_data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;
import com.calvarix.android.Util;

@SuppressWarnings("unused")
public class SummaryData
{
    @SerializedName("calibrationVersion")
    private int calibrationVersion;

    @SerializedName("elevation")
    private double elevation;

    @SerializedName("verticalAccuracy")
    private double vertAccuracy;

    @SerializedName("horizontalAccuracy")
    private double horizAccuracy;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("primaryActivity")
    private String primActivity;

    @SerializedName("samplePeriod")
    private int samplePeriod;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("windAvg")
    private double windAvg;

    @SerializedName("windDir")
    private double windDir;

    @SerializedName("windGust")
    private double windGust;

    @SerializedName("windLull")
    private double windLull;

    public SummaryData(Context context, RecordData recordData, long startSampleDate, String timezone, double windAvg, double windMax, double windMin)
    {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        calibrationVersion = settings.getInt(SensorConfigData.VERSION, 0);
        // The observation and its device location must be non-null, because each of these five
        // reads dereferences them without checks.
        elevation = recordData.getObservation().getDeviceLocation().getAltitude();
        horizAccuracy = recordData.getObservation().getDeviceLocation().getHorizontalAccuracy();
        vertAccuracy = recordData.getObservation().getDeviceLocation().getVerticalAccuracy();
        latitude = recordData.getObservation().getDeviceLocation().getLatitude();
        longitude = recordData.getObservation().getDeviceLocation().getLongitude();
        primActivity = settings.getString("primary_activity", "Fish");
        // Every s is removed from the stored period text before parsing, so the default 30s gives
        // 30. An empty value or other non-digit text makes parseInt throw NumberFormatException.
        samplePeriod = Integer.parseInt(settings.getString("wind_meter_maximum_sample_period", "30s").replace("s", ""));
        // This is the sample start time, not the timestamp of any record.
        timestamp = Util.getUTCFormatDate(startSampleDate);
        this.timezone = timezone;
        this.windAvg = windAvg;
        windDir = recordData.getObservation().getWindDirectionDegreesTrue();
        this.windGust = windMax;
        this.windLull = windMin;
    }
}
