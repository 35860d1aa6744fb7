package com.calvarix.android.alerts

import androidx.compose.ui.platform.ComposeView
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

/**
 * NavHost lambda for alert navigation graph.
 * Defines composable routes: alerts, gov_alerts, wind_alerts
 */
internal class AlertsNavGraphLambda(
    private val fragment: TopLevelAlertsConfigurationFragment,
    private val composeView: ComposeView,
    private val navController: NavHostController
) : (NavGraphBuilder) -> Unit {

    /**
     * The route classes are called from composable lambdas: the Compose compiler transforms
     * lambdas and @Composable functions, not classes passed as composable function values.
     * Route strings must match the names passed when navigating. Only "alerts" receives the
     * ComposeView and NavHostController; the two detail routes get just the fragment.
     */
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        // Main alerts list
        navGraphBuilder.composable(
            route = "alerts",
            content = { entry -> AlertsRouteContent(fragment, composeView, navController)(this, entry) }
        )
        // Gov alerts detail
        navGraphBuilder.composable(
            route = "gov_alerts",
            content = { entry -> GovAlertsRouteContent(fragment)(this, entry) }
        )
        // Wind alerts detail
        navGraphBuilder.composable(
            route = "wind_alerts",
            content = { entry -> WindAlertsScreenLambda(fragment)(this, entry) }
        )
    }
}
