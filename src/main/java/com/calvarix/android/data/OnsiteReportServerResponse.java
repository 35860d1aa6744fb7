package com.calvarix.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply to a posted onsite report (read with a plain Gson). On success the status
 * message carries the report's share link.
 */
public class OnsiteReportServerResponse {

    @SerializedName("status_code")
    private int statusCode;
    @SerializedName("status_message")
    private String statusMessage;
    @SerializedName("narrative")
    private String narrative;
    @SerializedName("onsite_report_id")
    private Long onsiteReportId;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getNarrative() {
        return narrative;
    }

    public Long getOnsiteReportId() {
        return onsiteReportId;
    }
}
