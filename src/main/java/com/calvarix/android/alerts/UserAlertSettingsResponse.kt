/*
 * Wraps the per-type alert settings read from the user_alert_settings key.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

data class UserAlertSettingsResponse(
    @SerializedName("user_alert_settings")
    val userAlertSettings: List<UserAlertSetting>
)
