/*
 * Immutable alert record holding display text and on/off flags, with spots defaulting to empty and
 * current-location defaulting to off.
 */
package earth.tempest.alertui.model

data class TopLevelAlert(
    val showToggle: Boolean,
    val alertType: String,
    val spots: List<Spot> = listOf(),
    val title: String,
    val desc: String,
    val enabled: Boolean,
    val currentLocationEnabled: Boolean = false
)
