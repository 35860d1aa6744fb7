/*
 * Immutable record tying a named spot that can be turned on or off to its alert by id.
 */
package earth.tempest.alertui.model

data class Spot(
    val spotId: Int,
    val alertId: Int,
    val name: String,
    val enabled: Boolean
)
