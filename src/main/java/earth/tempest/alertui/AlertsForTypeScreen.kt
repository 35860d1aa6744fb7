/*
 * Renders the settings of one alert type as a scrolling LazyColumn inside a Surface. It shows an
 * optional current-location row with a location icon, then one toggleable row for each entry in
 * alert.spots, and each row is followed by a spaced divider. Toggle changes and taps on a name go
 * out through the callbacks. The composable keeps no state of its own, so checked values come
 * straight from alert.currentLocationEnabled and each spot's enabled flag.
 */
package earth.tempest.alertui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import earth.tempest.alertui.model.Spot
import earth.tempest.alertui.model.TopLevelAlert

/**
 * The alerts of one alert type: a current-location row (only when currentLocationName is given),
 * then one toggleable row per spot. Tapping a spot's name selects it.
 */
@Composable
fun AlertsForTypeScreen(
    modifier: Modifier = Modifier,
    alert: TopLevelAlert,
    onAlertSelected: (Spot) -> Unit = {},
    onAlertToggled: (Spot, Boolean) -> Unit,
    currentLocationName: String? = null,
    onCurrentLocationToggled: (Boolean) -> Unit = {},
) {
    Surface(modifier = modifier) {
        LazyColumn {
            if (currentLocationName != null) {
                item {
                    IconToggleableRow(
                        checked = alert.currentLocationEnabled,
                        onCheckChanged = onCurrentLocationToggled,
                        icon = Icons.Default.LocationOn
                    ) {
                        Text(text = currentLocationName)
                    }
                    AlertsDivider()
                }
            }
            items(alert.spots) { spot ->
                ToggleableRow(checked = spot.enabled, onCheckChanged = { enabled -> onAlertToggled(spot, enabled) }) {
                    // Selection is wired to the name text only, separate from the toggle's
                    // onCheckChanged.
                    Text(text = spot.name, modifier = Modifier.clickable { onAlertSelected(spot) })
                }
                AlertsDivider()
            }
        }
    }
}

/**
 * Puts 8 dp of space above and below a horizontal rule. It is added after every row, the last one
 * included.
 */
@Composable
private fun AlertsDivider() {
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))
}
