/*
 * Describes the JSON body that changes the setting for one alert type. Gson writes each property
 * under the snake_case key named in its SerializedName annotation.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

/**
 * Only alertType and enabled must be supplied. Device, location, coordinates and time zone default
 * to null.
 */
data class UpdateUserAlertSettingsRequest(
    @SerializedName("alert_type")
    val alertType: String,
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("fcm_registration_id")
    val fcmRegistrationId: String? = null,
    @SerializedName("location_name")
    val locationName: String? = null,
    @SerializedName("device_name")
    val deviceName: String? = null,
    @SerializedName("lat")
    val lat: Double? = null,
    @SerializedName("lon")
    val lon: Double? = null,
    @SerializedName("timezone_name")
    val timeZoneName: String? = null
)
