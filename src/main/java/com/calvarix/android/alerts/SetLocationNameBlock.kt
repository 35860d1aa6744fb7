package com.calvarix.android.alerts

/**
 * Location name setter — sets the current location name.
 */
internal class SetLocationNameBlock(
    private val fragment: TopLevelAlertsConfigurationFragment,
    private val locationName: String
) {
    operator fun invoke() {
        // Writes the name captured at construction, identical on every call.
        fragment.currentLocation.value = locationName
    }
}
