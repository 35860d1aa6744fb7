package com.calvarix.android.alerts

import androidx.lifecycle.lifecycleScope
import earth.tempest.alertui.model.Spot
import kotlinx.coroutines.launch

/**
 * Selection callback for AlertsForTypeScreen: opens the alert setup of this device's alert for the
 * selected spot.
 */
internal class AlertSelectionCallback(
    private val fragment: TopLevelAlertsConfigurationFragment
) : (Spot) -> Unit {

    override fun invoke(spot: Spot) {
        fragment.lifecycleScope.launch {
            goToAlertSetupActivity(fragment.requireContext(), spot.spotId)
        }
    }
}
