/*
 * Keeps a user's alert settings in sync with a remote alert service and exposes them to the UI as
 * LiveData. Each public method starts its own coroutine in viewModelScope. Most of them first get
 * the Firebase Cloud Messaging registration token and quietly stop if that token or the user token
 * is null. They then call alertSystemService. Methods that change settings finish by calling
 * fetchAlerts, which reloads the settings, converts them with mapAlerts and publishes the result
 * in alerts. Failed service calls are logged and swallowed, so callers never see an error.
 */
package com.calvarix.android.alerts

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.calvarix.android.R
import earth.tempest.alertui.model.TopLevelAlert
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class AlertsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once per view model from the retrofit instance in scope and reused by every call
     * below.
     */
    private val alertSystemService: AlertSystemService = retrofit.create(AlertSystemService::class.java)
    /**
     * Starts as an empty list, so observers get a value before the first fetch. Only fetchAlerts
     * writes it.
     */
    val alerts: MutableLiveData<List<TopLevelAlert>> = MutableLiveData(listOf())

    /**
     * Turns the callback-based Firebase Task into a suspend call. On success it resumes with the
     * token. On failure it logs the task's exception and throws a new, empty Exception. Every
     * caller catches that Exception and treats it as a null token.
     */
    private suspend fun fetchFcmToken(): String? {
        return suspendCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val tokenStr = task.result
                    Log.d("AllAlertsActivity", "FCM token fetched")
                    // The result is passed through as it is. The String? return type lets a null
                    // result reach callers, who then stop early.
                    continuation.resume(tokenStr)
                } else {
                    Log.e("StartActivity", "Fetching FCM token failed", task.exception)
                    continuation.resumeWithException(Exception())
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.IO, so the reverse-geocoding lookup and the network call stay off the
     * main thread. It sends the user token, FCM token, coordinates, resolved place name, device
     * identifier and time zone.
     */
    fun hello(userToken: String?, lat: Double, lon: Double, timeZoneName: String, uniqueIdentifier: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            // The FCM token is fetched even when userToken is null. Either null ends the coroutine
            // with no log and no service call.
            if (userToken == null || fcmToken == null) {
                return@launch
            }
            val reverseGeocodedName = getReverseGeocodedName(getApplication(), lat, lon)

            try {
                alertSystemService.hello(
                    wfToken = userToken,
                    fcmRegistrationId = fcmToken,
                    latitude = lat,
                    longitude = lon,
                    locationName = reverseGeocodedName,
                    deviceName = uniqueIdentifier,
                    timeZoneName = timeZoneName,
                )
            } catch (e: Exception) {
                Log.e("AlertsViewModel", "Failed to say hello", e)
            }
        }
    }

    /**
     * Same flow as hello, but it calls signIn and sends no time zone.
     */
    fun signIn(userToken: String?, lat: Double, lon: Double, uniqueIdentifier: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (userToken == null || fcmToken == null) {
                return@launch
            }
            val reverseGeocodedName = getReverseGeocodedName(getApplication(), lat, lon)

            try {
                alertSystemService.signIn(
                    wfToken = userToken,
                    fcmRegistrationId = fcmToken,
                    latitude = lat,
                    longitude = lon,
                    locationName = reverseGeocodedName,
                    deviceName = uniqueIdentifier,
                )
            } catch (e: Exception) {
                Log.e("AlertsViewModel", "Failed to sign in", e)
            }
        }
    }

    fun signOut(userToken: String?) {
        // Uses viewModelScope's default main dispatcher and skips geocoding, because only the two
        // tokens are sent.
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (userToken == null || fcmToken == null) {
                return@launch
            }

            try {
                alertSystemService.signOut(
                    wfToken = userToken,
                    fcmRegistrationId = fcmToken,
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to sign out", e)
            }
        }
    }

    /**
     * Changes one alert type's enabled flag for this device. Settings are reloaded afterward
     * whether or not the update succeeded, so alerts reflects the server's state.
     */
    fun updateAlertSettings(userToken: String?, alert: TopLevelAlert, enabled: Boolean) {
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (fcmToken == null || userToken == null) {
                return@launch
            }
            try {
                alertSystemService.updateUserAlertSettings(
                    wfToken = userToken,
                    UpdateUserAlertSettingsRequest(
                        alertType = alert.alertType,
                        enabled = enabled,
                        fcmRegistrationId = fcmToken,
                    )
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            // fetchAlerts launches its own coroutine and fetches the FCM token again. This
            // coroutine does not wait for the reload.
            fetchAlerts(userToken)
        }
    }

    /**
     * The alert type is fixed to "gov_alerts". Any location or device field left at its null
     * default is sent as null in the request.
     */
    fun updateAlertSettingsForCurrentLocation(
        userToken: String?,
        locationName: String? = null,
        deviceName: String? = null,
        lat: Double? = null,
        lon: Double? = null,
        timeZoneName: String? = null,
        enabled: Boolean,
    ) {
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (fcmToken == null || userToken == null) {
                return@launch
            }
            try {
                alertSystemService.updateUserAlertSettingsCurrentLocation(
                    wfToken = userToken,
                    UpdateUserAlertSettingsRequest(
                        alertType = "gov_alerts",
                        enabled = enabled,
                        fcmRegistrationId = fcmToken,
                        locationName = locationName,
                        deviceName = deviceName,
                        lat = lat,
                        lon = lon,
                        timeZoneName = timeZoneName,
                    )
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            fetchAlerts(userToken)
        }
    }

    /**
     * No FCM token is needed here, so the request carries only the alert type and the enabled
     * flag. Unlike the token-based methods, a null user token is logged before returning.
     */
    fun updateAlertSettingForSpot(userToken: String?, spotId: Int, alertType: String, enabled: Boolean) {
        viewModelScope.launch {
            if (userToken == null) {
                Log.e("AllAlertsActivity", "User token is null")
                return@launch
            }
            try {
                alertSystemService.updateUserAlertSettingsForSpot(
                    spotId = spotId,
                    wfToken = userToken,
                    UpdateUserAlertSettingsRequest(
                        alertType = alertType,
                        enabled = enabled,
                    )
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            fetchAlerts(userToken)
        }
    }

    /**
     * Follows the same pattern as updateAlertSettingForSpot but deletes the spot's setting. It
     * still reloads afterward, and failures are logged with the same update message.
     */
    fun deleteAlertSettingForSpot(userToken: String?, spotId: Int, alertType: String) {
        viewModelScope.launch {
            if (userToken == null) {
                Log.e("AllAlertsActivity", "User token is null")
                return@launch
            }
            try {
                alertSystemService.deleteUserAlertSettingsForSpot(
                    spotId = spotId,
                    wfToken = userToken,
                    alertType = alertType,
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            fetchAlerts(userToken)
        }
    }

    /**
     * The only writer of alerts. On any failure the previous list stays in place.
     */
    fun fetchAlerts(userToken: String?) {
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (fcmToken == null || userToken == null) {
                return@launch
            }
            try {
                val userAlertSettings = alertSystemService.getUserAlertSettings(wfToken = userToken, fcmRegistrationId = fcmToken)
                Log.d("AllAlertsActivity", "User alert settings: $userAlertSettings")
                // Assigning value requires the main thread. This coroutine runs on
                // viewModelScope's main dispatcher, so the assignment is allowed here but would
                // throw on the IO dispatcher used by hello.
                alerts.value = mapAlerts(userAlertSettings.userAlertSettings)
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to get user alert settings", e)
            }
        }
    }

    /**
     * Builds display rows from the settings. "gov_alerts" gets the government title and
     * description, and every other type gets the wind strings. For example, a "gov_alerts" setting
     * with enabled false becomes a row with a toggle, shown as off. A "wind_alerts" setting with
     * enabled false becomes a row with no toggle, shown as enabled.
     */
    private fun mapAlerts(alertSettings: List<UserAlertSetting>): List<TopLevelAlert> {
        val application = getApplication<Application>()
        return alertSettings.map { uas ->
            val description = application.getString(
                if (uas.alertType == "gov_alerts") {
                    R.string.gov_alerts_desc
                } else {
                    R.string.wind_alerts_desc
                }
            )
            // currentLocationEnabled falls back to false when the setting has no currentLocation.
            TopLevelAlert(
                showToggle = uas.alertType != "wind_alerts",
                desc = description,
                // Wind alerts are always shown as enabled
                enabled = if (uas.alertType == "wind_alerts") true else uas.enabled,
                alertType = uas.alertType,
                title = application.getString(
                    if (uas.alertType == "gov_alerts") {
                        R.string.government_alerts
                    } else {
                        R.string.wind_alerts
                    }
                ),
                spots = uas.spots.filter { !it.name.isNullOrBlank() }.map {
                    // Spots with a null or blank name were filtered out just above, so the
                    // empty-string fallback only satisfies the nullable type. The spot's
                    // calvaRixId becomes the row's alertId.
                    earth.tempest.alertui.model.Spot(
                        spotId = it.spotId,
                        alertId = it.calvaRixId,
                        name = it.name ?: "",
                        enabled = it.enabled,
                    )
                },
                currentLocationEnabled = uas.currentLocation?.enabled ?: false,
            )
        }
    }
}
