package com.calvarix.android.sensor_recieve_data;

import com.google.gson.annotations.SerializedName;

/**
 * Where the device was when a sample was taken, as sent by the Wind Meter app. Altitude and
 * accuracies are in meters.
 */
@SuppressWarnings("unused")
public class DeviceLocation
{
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("altitude")
    private double altitude;

    @SerializedName("horizontalAccuracy")
    private double horizontalAccuracy;

    @SerializedName("verticalAccuracy")
    private double verticalAccuracy;

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public double getHorizontalAccuracy()
    {
        return horizontalAccuracy;
    }

    public double getVerticalAccuracy()
    {
        return verticalAccuracy;
    }
}
