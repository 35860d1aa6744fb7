/*
 * Wraps one OnsiteReportData under the JSON key onsite_report. Gson therefore serializes it as an
 * object whose single member holds the report fields.
 */
package com.calvarix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OnsiteReportPost {

    @SerializedName("onsite_report")
    @Expose
    private OnsiteReportData onsiteReport;

    public OnsiteReportPost(OnsiteReportData onsiteReport) {
        this.onsiteReport = onsiteReport;
    }

    public OnsiteReportData getOnsiteReport() {
        return onsiteReport;
    }
}
