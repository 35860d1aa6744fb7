package com.calvarix.android.alerts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calvarix.android.ui.components.ScreenFrame
import earth.tempest.alertui.TopLevelAlertsScreen

/**
 * Content of the "alerts" route: the list of alert types. Managing a type navigates to the route
 * named by its alertType ("gov_alerts" or "wind_alerts").
 */
internal class AlertsRouteContent(
    private val fragment: TopLevelAlertsConfigurationFragment,
    private val composeView: ComposeView,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenFrame {
            Column(modifier = Modifier.padding(32.dp)) {
                if (!fragment.notificationPermissionGranted.value) {
                    TextButton(onClick = { goToAppSettings(composeView.context) }) {
                        Text(text = "Notifications are off. Open app settings")
                    }
                }
                TopLevelAlertsScreen(
                    topLevelAlerts = fragment.alerts.value,
                    onCheckChanged = { alert, enabled ->
                        fragment.alertsViewModel.updateAlertSettings(fragment.userToken, alert, enabled)
                    },
                    onManageClicked = { alert -> navController.navigate(alert.alertType) }
                )
            }
        }
    }
}
