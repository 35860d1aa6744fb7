/*
 * Gson model for one spot entry: an enabled flag, an optional name, and the spot id. The
 * calvaRixId property is mapped to the JSON key "wind_alert_id".
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

data class Spot(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("name")
        val name: String?,
        @SerializedName("spot_id")
        val spotId: Int,
        @SerializedName("wind_alert_id")
        val calvaRixId: Int,
    )
