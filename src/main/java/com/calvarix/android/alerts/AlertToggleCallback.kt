package com.calvarix.android.alerts

import androidx.lifecycle.lifecycleScope
import earth.tempest.alertui.model.Spot
import kotlinx.coroutines.launch

/**
 * Toggle callback for AlertsForTypeScreen.
 * Handles enable/disable toggling of alerts, then reloads the alert list.
 */
internal class AlertToggleCallback(
    private val fragment: TopLevelAlertsConfigurationFragment
) : (Spot, Boolean) -> Unit {

    /**
     * Launched in the fragment's lifecycleScope, so the toggle and refresh are cancelled along
     * with that scope.
     */
    override fun invoke(spot: Spot, isEnabled: Boolean) {
        fragment.lifecycleScope.launch {
            fragment.toggleAlert(spot.alertId, isEnabled)
            // Runs only after toggleAlert returns, so the reloaded list reflects the new enabled
            // state.
            fragment.alertsViewModel.fetchAlerts(fragment.userToken)
        }
    }
}
