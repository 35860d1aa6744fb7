/*
 * Gson model with a single boolean, read and written under the JSON key "enabled".
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

data class CurrentLocation(
    @SerializedName("enabled")
    val enabled: Boolean,
)
