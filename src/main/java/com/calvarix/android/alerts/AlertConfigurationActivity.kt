/*
 * Shows a Compose screen for configuring alerts on one spot, which is identified by the "spotId"
 * and "name" extras. onCreate creates the view model, renders AlertConfigurationScreen, observes
 * the view model's alert list to set the government-alerts toggle, and then fetches alerts using
 * the user token. Tapping the CalvaRix option looks for an existing alert for this device and
 * spot, then opens the edit flow or the new-alert flow. Toggling government alerts may ask for
 * notification permission, sends the setting through the view model and updates the toggle at
 * once. govAlertsEnabled is the one state shared by the composition, the observer and the toggle
 * handler.
 */
package com.calvarix.android.alerts

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.braravio.library.WFHelper
import com.calvarix.android.ui.theme.LifestyleTheme
import earth.tempest.alertui.AlertConfigurationScreen
import earth.tempest.alertui.model.Spot
import earth.tempest.alertui.model.TopLevelAlert
import kotlinx.coroutines.launch

/**
 * This activity hosts the alert configuration UI for a single spot.
 */
class AlertConfigurationActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate, so every later use, including the callbacks, runs on an
     * initialized value.
     */
    private lateinit var alertsViewModel: AlertsViewModel

    /**
     * Compose state read at the branch below, so each write recomposes the screen; it stays false
     * until alerts arrive or the user toggles.
     */
    private val govAlertsEnabled: MutableState<Boolean> = mutableStateOf(false)

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Calling the factory's create directly builds a new instance on every onCreate, so the
        // view model is not retained across configuration changes.
        alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(AlertsViewModel::class.java)
        val extras = intent.extras
        // With extras present but no key, getInt gives 0; spotId is null only when the intent has
        // no extras at all.
        val spotId = extras?.getInt("spotId")

        val composeView = ComposeView(this).apply {
            setContent {
                    LifestyleTheme {
                        Scaffold(
                            topBar = {
                            TopAppBar(
                                title = { Text(text = "Alert Settings") },
                                navigationIcon = {
                                    IconButton(onClick = { onBackPressed() }) {
                                        Icon(
                                            Icons.Default.ArrowBack,
                                            contentDescription = "Back"
                                            )
                                        }
                                    }
                            )
                          }
                        ) { innerPadding ->
                            Surface {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize(),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Both branches differ only in the govAlertsEnabled flag
                                    // passed in, so the screen is rebuilt with the current toggle
                                    // value.
                                    if(govAlertsEnabled.value) {
                                        AlertConfigurationScreen(modifier = Modifier
                                            .padding(innerPadding)
                                            .padding(32.dp),
                                            govAlertsEnabled = true,
                                            onCalvaRixClick = { addOrEditAlert(this@AlertConfigurationActivity, spotId) },
                                            onGovernmentAlertsCheckChanged = { enabled ->
                                                addOrUpdateGovAlert(spotId, enabled)
                                            })
                                    }else{
                                        AlertConfigurationScreen(modifier = Modifier
                                            .padding(innerPadding)
                                            .padding(32.dp),
                                            govAlertsEnabled = false,
                                            onCalvaRixClick = { addOrEditAlert(this@AlertConfigurationActivity, spotId) },
                                            onGovernmentAlertsCheckChanged = { enabled ->
                                                addOrUpdateGovAlert(spotId, enabled)
                                            })
                                    }
                                }
                            }
                        }
                    }
                }
        }

        setContentView(composeView)

        // Each emitted list sets the toggle from the matching gov spot; a missing spotId is looked
        // up as spot 0, and no match turns the toggle off.
        alertsViewModel.alerts.observe(this) { alerts ->
            val spot = findGovAlert(alerts, spotId ?: 0)
            govAlertsEnabled.value = spot?.enabled ?: false
        }
        val token = WFHelper.getInstance().getToken(this)
        // The fetched result reaches the toggle through the observer registered just above.
        alertsViewModel.fetchAlerts(token)
    }

    private fun findGovAlert(alerts: List<TopLevelAlert>, spotId: Int): Spot? {
        // Only the first entry with alertType "gov_alerts" is searched; for example, a spot 5
        // inside a second gov_alerts entry is not found and yields null.
        return alerts.firstOrNull { it.alertType == "gov_alerts" }?.spots?.firstOrNull { it.spotId == spotId }
    }

    private fun addOrEditAlert(context : Context, spotId: Int?) {
        // Runs in lifecycleScope, so the lookup is cancelled if the activity is destroyed before
        // it finishes.
        lifecycleScope.launch {
            val alertData = getAllAlerts()
            val alertDeviceId = getAlertDeviceId(context)
            // An alert matches only when both the device id and the spot id are equal, and the
            // first match wins.
            val alertToEdit = alertData.filter { it.alertDeviceId == alertDeviceId }.firstOrNull { alert ->
                alert.spotId == spotId
            }
            if (alertToEdit != null) {
                // If an alert matched while spotId is null, nothing happens and no screen opens.
                if (spotId != null) {
                    goToAlertSetupActivity(this@AlertConfigurationActivity, spotId)
                }
            } else {
                // No alert for this device and spot, so the new-alert flow is started from the
                // intent extras.
                addAlert()
            }
        }
    }

    private fun addOrUpdateGovAlert(spotId: Int?, enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the check.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Ask for notification permission only when the alert is being turned on.
                if (enabled) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
                }
            }
        }
        // The setting is sent without waiting for the permission result, using a freshly read
        // token.
        if (spotId != null) {
            alertsViewModel.updateAlertSettingForSpot(
                userToken = WFHelper.getInstance().getToken(this),
                spotId = spotId,
                alertType = "gov_alerts",
                enabled = enabled
            )
        }
        // Updates the toggle immediately; a later emission from the alerts observer can overwrite
        // this value.
        govAlertsEnabled.value = enabled
    }

    private fun addAlert() {
        val extras = intent.extras
        extras?.let {
            // Defaults to 0 when the key is absent, and name may be null; both are passed on as
            // they are.
            val spotId = it.getInt("spotId")
            val name = it.getString("name")
            goToNewAlertSetupActivity(this, name, spotId)
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, spotId: Int, name: String?) {
            // Writes the same "spotId" and "name" keys that onCreate and addAlert read back.
            val intent = Intent(context, AlertConfigurationActivity::class.java)
            intent.putExtra("spotId", spotId)
            intent.putExtra("name", name)
            context.startActivity(intent)
        }
    }
}
