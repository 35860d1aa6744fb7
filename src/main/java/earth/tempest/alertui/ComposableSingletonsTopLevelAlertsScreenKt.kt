/*
 * Holds one composable lambda that shows TopLevelAlertsScreen inside a 32 dp padded Box, fed with
 * three generated alerts and callbacks that do nothing.
 */
package earth.tempest.alertui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.dp
import earth.tempest.alertui.model.Spot
import earth.tempest.alertui.model.TopLevelAlert
import kotlin.random.Random

@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$TopLevelAlertsScreenKt` {
    /**
     * Random values are drawn inside the lambda, so each composition shows different enabled
     * flags and description lengths.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(32.dp)) {
            // The range 0..2 makes three alerts, and all three spots in an alert share the label
            // "Spot i". nextInt(21) returns 0 to 20, so the +1 gives LoremIpsum 1 to 21 words and
            // never zero. The callbacks ignore their arguments, so tapping a toggle changes no
            // state.
            TopLevelAlertsScreen(
                topLevelAlerts = (0..2).map { i ->
                    TopLevelAlert(
                        showToggle = true,
                        alertType = "gov_alerts",
                        spots = listOf(
                            Spot(1, 2, "Spot $i", Random.nextBoolean()),
                            Spot(2, 4, "Spot $i", Random.nextBoolean()),
                            Spot(3, 6, "Spot $i", Random.nextBoolean()),
                        ),
                        title = "Title $i",
                        desc = "Description $i. " + LoremIpsum(
                            words = Random.nextInt(21) + 1
                        ).values.joinToString(" "),
                        enabled = Random.nextBoolean(),
                    )
                },
                onCheckChanged = { _, _ -> },
                onManageClicked = { },
            )
        }
    }
}
