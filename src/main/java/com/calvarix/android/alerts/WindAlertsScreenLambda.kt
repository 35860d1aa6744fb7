/*
 * Draws the wind_alerts route: a ScreenFrame whose content is the fragment's wind alert screen,
 * rebuilt from the fragment's current alerts on each composition.
 */
package com.calvarix.android.alerts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.calvarix.android.ui.components.ScreenFrame

/**
 * Wind Alerts composable for the wind_alerts route.
 */
internal class WindAlertsScreenLambda(
    private val fragment: TopLevelAlertsConfigurationFragment
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ScreenFrame {
            // A new WindAlertsContent is made and called at once; it reads fragment.alerts and
            // draws nothing when no wind_alerts entry exists.
            WindAlertsContent(fragment)()
        }
    }
}
