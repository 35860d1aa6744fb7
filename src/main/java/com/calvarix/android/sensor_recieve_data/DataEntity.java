/*
 * Assembles the upload payload: base64 audio text, device information, one AnemometerHolder per
 * RecordData in list order, and a SummaryData built from the first record. The constructor reads
 * the default timezone ID once, so every holder and the summary share it. Each record's numeric
 * timestamp is formatted to UTC text through Util.
 */
package com.calvarix.android.sensor_recieve_data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.calvarix.android.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DataEntity
{
    @SerializedName("base64EncodeAudio")
    private String base64Audio;

    @SerializedName("deviceInformation")
    private SensorDevice deviceInfo;

    @SerializedName("observations")
    private List<AnemometerHolder> anemometerHolders;

    @SerializedName("summary")
    private SummaryData summaryData;

    public String getBase64Audio()
    {
        return base64Audio;
    }

    public SensorDevice getDeviceInfo()
    {
        return deviceInfo;
    }

    public List<AnemometerHolder> getAnemometerHolders()
    {
        return anemometerHolders;
    }

    public SummaryData getSummaryData()
    {
        return summaryData;
    }

    public DataEntity(Context context, String audioData, SensorDevice info, ArrayList<RecordData> list, long startSampleDate, double windAvg, double windMin, double windMax)
    {
        this.base64Audio = audioData;
        this.deviceInfo = info;
        this.anemometerHolders = new ArrayList<>();
        String currentTimezone = TimeZone.getDefault().getID();

        for (RecordData item : list)
        {
            anemometerHolders.add(new AnemometerHolder(new AnemometerData(item, currentTimezone), item.getObservation().getDeviceLocation(), Util.getUTCFormatDate(item.getTimestamp()), currentTimezone));
        }

        // On an empty list, list.get(0) throws IndexOutOfBoundsException, so callers must pass at
        // least one record. SummaryData takes windMax before windMin, the reverse of this
        // constructor's order.
        this.summaryData = new SummaryData(context, list.get(0), startSampleDate, currentTimezone, windAvg, windMax, windMin);

    }

    public void setBase64Audio(String audio)
    {
        this.base64Audio = audio;
    }
}
