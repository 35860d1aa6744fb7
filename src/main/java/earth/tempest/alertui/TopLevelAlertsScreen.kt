/*
 * Renders a scrollable list of alert categories with one TopLevelAlertView per TopLevelAlert, and
 * passes each row's toggle and manage events back through callbacks that also receive the alert
 * the event came from. The screen keeps no state of its own, so a change reaches it only through a
 * new topLevelAlerts list from the caller. A preview shows it in a dark Material theme with three
 * sample alerts.
 */
package earth.tempest.alertui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import earth.tempest.alertui.model.TopLevelAlert

@Composable
fun TopLevelAlertsScreen(
    modifier: Modifier = Modifier,
    topLevelAlerts: List<TopLevelAlert>,
    onCheckChanged: (TopLevelAlert, Boolean) -> Unit,
    onManageClicked: (TopLevelAlert) -> Unit,
) {
    Surface(modifier = modifier) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Only the LazyColumn scrolls; the outer Column just places it at the top and centres
            // it horizontally.
            LazyColumn {
                // No key is passed, so rows are identified by their position in the list.
                items(topLevelAlerts) {
                    // Each lambda captures this row's alert, which turns the view's bare events
                    // into the two-argument screen callbacks.
                    TopLevelAlertView(
                        showToggle = it.showToggle,
                        alert = it,
                        onCheckChanged = { checked -> onCheckChanged(it, checked) },
                        onManageClicked = { onManageClicked(it) }
                    )
                    // The 8dp spacer, divider and 8dp spacer follow every item, the last one
                    // included, so the list ends with a divider.
                    Spacer(
                        Modifier
                            .height(8.dp)
                    )
                    HorizontalDivider()
                    Spacer(
                        Modifier
                            .height(8.dp)
                    )
                }
            }
        }
    }

}

@Preview("All Alerts View")
@Composable
fun AllAlertsViewPreview() {
    // The sample alerts mix toggles shown and hidden and enabled true and false, so one preview
    // covers each row variant.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF0A7FB9),
            onPrimary = Color(0xFFFFFFFF),
            surface = Color(0xFF001A27)
        )
    ) {
        // The callbacks do nothing here, so interacting with the preview leaves the rows
        // unchanged.
        TopLevelAlertsScreen(
            topLevelAlerts = listOf(
                TopLevelAlert(
                    title = "Severe Weather",
                    desc = "Alerts for severe weather events such as tornadoes, hurricanes, & flash floods.",
                    showToggle = true,
                    enabled = true,
                    alertType = ""
                ),
                TopLevelAlert(
                    title = "Winter Weather",
                    desc = "Alerts for winter weather events such as blizzard warnings, winter storm warnings, and combined winter storm warnings & ice storm warnings.",
                    showToggle = true,
                    enabled = false,
                    alertType = ""
                ),
                TopLevelAlert(
                    title = "Tropical Weather",
                    desc = "Alerts for tropical weather events such as tropical cyclone spawn areas, formations, and tropical storm & hurricane warnings",
                    showToggle = false,
                    enabled = true,
                    alertType = ""
                )
            ),
            onManageClicked={},
            onCheckChanged={ _, _ -> },
        )
    }
}
