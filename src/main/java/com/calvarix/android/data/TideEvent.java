package com.calvarix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One event of the tideJSON reply (TideSet): high or low water, when, and the height.
 */
public class TideEvent {

    @SerializedName("eventName")
    @Expose
    private String eventName;
    @SerializedName("dateTime")
    @Expose
    private String dateTime;
    @SerializedName("eventValue")
    @Expose
    private String eventValue;

    public String getEventName() {
        return eventName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getEventValue() {
        return eventValue;
    }
}
