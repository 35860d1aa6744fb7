package com.calvarix.android.alerts

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import earth.tempest.alertui.AlertsForTypeScreen

/**
 * Composable lambda for wind alerts content.
 * Displays AlertsForTypeScreen for wind_alerts type; shows nothing if there is no such alert.
 */
internal class WindAlertsContent(
    private val fragment: TopLevelAlertsConfigurationFragment
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val alerts = fragment.alerts.value

        // Only the first "wind_alerts" entry is shown; without one, the early return emits
        // nothing.
        val windAlerts = alerts.firstOrNull { it.alertType == "wind_alerts" } ?: return

        // Fresh callback objects are built on every recomposition, each holding the fragment.
        AlertsForTypeScreen(
            modifier = Modifier.padding(32.dp),
            alert = windAlerts,
            onAlertSelected = AlertSelectionCallback(fragment),
            onAlertToggled = AlertToggleCallback(fragment)
        )
    }
}
