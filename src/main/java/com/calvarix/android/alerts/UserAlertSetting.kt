/*
 * Holds one alert type's state as Gson reads it from JSON.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

/**
 * Spots is a non-null list, while currentLocation may be null.
 */
data class UserAlertSetting(
    @SerializedName("alert_type")
    val alertType: String,
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("spots")
    val spots: List<Spot>,
    @SerializedName("current_location")
    val currentLocation: CurrentLocation?
)
