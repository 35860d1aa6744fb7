/*
 * Gson model for one named tide series, pairing tideName with its list of TideEvent entries under
 * JSON keys of the same names. Both fields stay null until they are set or read from JSON.
 */
package com.calvarix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TideSet {

    @SerializedName("tideEvents")
    @Expose
    private List<TideEvent> tideEvents = null;
    @SerializedName("tideName")
    @Expose
    private String tideName;

    public List<TideEvent> getTideEvents() {
        return tideEvents;
    }

    public void setTideEvents(List<TideEvent> tideEvents) {
        this.tideEvents = tideEvents;
    }

    public String getTideName() {
        return tideName;
    }

    public void setTideName(String tideName) {
        this.tideName = tideName;
    }

}
