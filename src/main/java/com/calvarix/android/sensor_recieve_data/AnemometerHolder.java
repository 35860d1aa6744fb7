/*
 * Wraps one AnemometerData with a device location, a formatted timestamp and a timezone ID under
 * the keys anemometer, deviceLocation, timestamp and timezone. DataEntity builds one holder per
 * sample and passes in that sample's own observation location.
 */
package com.calvarix.android.sensor_recieve_data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AnemometerHolder
{
    @SerializedName("anemometer")
    private AnemometerData anemometerData;

    @SerializedName("deviceLocation")
    private DeviceLocation locationData;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("timezone")
    private String timezone;

    public AnemometerHolder(AnemometerData anemometerData, DeviceLocation locationData, String timestamp, String timezone)
    {
        this.anemometerData = anemometerData;
        this.locationData = locationData;
        this.timestamp = timestamp;
        this.timezone = timezone;
    }
}
