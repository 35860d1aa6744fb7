/*
 * Pairs one AnemometerObservation with a numeric timestamp. AnemometerData, DataEntity and
 * SummaryData pass that timestamp to Util.getUTCFormatDate, not the observation's own string
 * timestamp. The setters let callers replace either part after construction.
 */
package com.calvarix.android.sensor_recieve_data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RecordData
{
    @SerializedName("observation")
    private AnemometerObservation observation;

    @SerializedName("timestamp")
    private long timestamp;

    public RecordData(AnemometerObservation observation, long timestamp)
    {
        this.observation = observation;
        this.timestamp = timestamp;
    }

    public AnemometerObservation getObservation() {
        return observation;
    }

    public void setObservation(AnemometerObservation observation) {
        this.observation = observation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
