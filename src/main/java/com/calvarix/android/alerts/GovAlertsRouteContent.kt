package com.calvarix.android.alerts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import com.calvarix.android.ui.components.ScreenFrame
import earth.tempest.alertui.AlertsForTypeScreen

/**
 * Content of the "gov_alerts" route: the current location and the spots of the first "gov_alerts"
 * entry; nothing is shown without one.
 */
internal class GovAlertsRouteContent(
    private val fragment: TopLevelAlertsConfigurationFragment
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenFrame {
            val govAlerts = fragment.alerts.value.firstOrNull { it.alertType == "gov_alerts" } ?: return@ScreenFrame
            AlertsForTypeScreen(
                modifier = Modifier.padding(32.dp),
                alert = govAlerts,
                onAlertToggled = { spot, enabled ->
                    fragment.alertsViewModel.updateAlertSettingForSpot(fragment.userToken, spot.spotId, "gov_alerts", enabled)
                },
                currentLocationName = fragment.currentLocation.value,
                onCurrentLocationToggled = { enabled ->
                    // Turning it on without location permission only starts the permission or
                    // settings flow.
                    if (enabled && !fragment.locationPermissionGranted.value) {
                        fragment.requestLocationPermissionOrGoToSettings()
                    } else {
                        fragment.toggleCurrentLocationAlert(enabled)
                    }
                }
            )
        }
    }
}
