/*
 * Turns one RecordData sample into a Gson-serialized anemometer reading. The constructor copies
 * rpm, wind speed and the true and magnetic wind directions from the sample's observation, and
 * formats the sample's numeric timestamp through Util.getUTCFormatDate; the caller supplies the
 * timezone ID.
 */
package com.calvarix.android.sensor_recieve_data;

import com.google.gson.annotations.SerializedName;
import com.calvarix.android.Util;

@SuppressWarnings("unused")
public class AnemometerData
{
    @SerializedName("rpm")
    private double rpm;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("windDirectionDegreesMagnetic")
    private double windDirMagneticDegrees;

    @SerializedName("windDirectionDegreesTrue")
    private double windDirTrueDegrees;

    @SerializedName("windSpeed")
    private double windSpeed;

    public AnemometerData(RecordData recordData, String timezone)
    {
        // Every getObservation() call here dereferences the observation directly, so a sample with
        // a null observation throws NullPointerException.
        this.rpm = recordData.getObservation().getRpm();
        this.timestamp = Util.getUTCFormatDate(recordData.getTimestamp());
        this.timezone = timezone;
        this.windDirMagneticDegrees = recordData.getObservation().getWindDirectionDegreesMagnetic();
        this.windDirTrueDegrees = recordData.getObservation().getWindDirectionDegreesTrue();
        this.windSpeed = recordData.getObservation().getWindSpeed();
    }
}
