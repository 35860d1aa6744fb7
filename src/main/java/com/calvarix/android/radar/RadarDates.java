package com.calvarix.android.radar;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Response of the radar "timerange" request: the available frame times, as UTC strings like
 * "2024-05-01T12:00:00Z", oldest first.
 */
public class RadarDates {

    @SerializedName("timestamps")
    @Expose
    private ArrayList<String> timestamps;

    public ArrayList<String> getTimestamps() {
        return timestamps;
    }
}
