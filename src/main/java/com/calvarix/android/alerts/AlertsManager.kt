/*
 * Top-level helpers that connect the older Handler and AsyncTask requests to coroutines, open the
 * alert setup screen, and report the device's location to the backend through AlertsViewModel.
 * Opening an existing alert needs two suspending steps in order: first this device's alert-device
 * id, then the full alert list, which is filtered by that id before the spot is matched. The
 * sign-in and hello helpers get a location only when fine-location permission is granted, and they
 * send nothing without one. Reverse geocoding falls back to a localized "current location" string
 * whenever no locality can be found.
 */
package com.calvarix.android.alerts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.braravio.library.WFHelper
import com.calvarix.android.LocationRequest
import com.calvarix.android.R
import com.calvarix.android.CalvaRixApplication
import com.calvarix.android.activity.AlertSetupActivity
import com.calvarix.android.data.Alert
import com.calvarix.android.data.AlertDevice
import com.calvarix.android.fragment.AllAlertsFragment
import com.calvarix.android.request.AlertDevicesRequest
import com.calvarix.android.request.AlertRequest
import com.calvarix.android.request.RequestManager
import com.calvarix.android.request.UrlBuilder
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun getAlertDeviceId(context: Context): Int {
    // suspendCoroutine parks the caller until the Handler, running on the main looper, gets the
    // request's message, and only then is the coroutine resumed.
    return suspendCoroutine { cont ->
        val urlBuilder = UrlBuilder(context, "/wxengine/rest/alert/getAlertDevices")
        val handler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The message object is cast to AlertDevice, and only its id is returned.
                cont.resume((msg.obj as AlertDevice).id)
            }
        }
        AlertDevicesRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder)
    }
}

suspend fun getAllAlerts(): ArrayList<Alert> {
    return suspendCoroutine { cont ->
        val urlBuilder =
            UrlBuilder(CalvaRixApplication.getInstance(), "/wxengine/rest/alert/getAlerts").apply {
                addParameter("device_type_ids", 5)
            }
        val handler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // A what value of 1 marks success, and any other value resumes the caller with an
                // exception instead of a list.
                if (msg.what != 1) {
                    cont.resumeWithException(Exception("Failed to load alerts"))
                    return
                }
                // The result comes from the static AllAlertsFragment.alertsList rather than from
                // the message, so it holds whatever that shared list contains when the message
                // arrives.
                cont.resume(AllAlertsFragment.alertsList)
            }
        }
        AlertRequest(CalvaRixApplication.getInstance(), handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder)
    }
}

suspend fun goToAlertSetupActivity(context: Context, spotId: Int) {
    // The device id must be fetched before the alerts, because the filter below keeps only alerts
    // whose alertDeviceId matches this device.
    val myAlertsDeviceId = getAlertDeviceId(context)
    val alerts = ArrayList(getAllAlerts().filter { it.alertDeviceId == myAlertsDeviceId })
    // If this device has no alert for the spot, the function returns without starting any
    // activity.
    val alertToEdit = alerts.find { it.spotId == spotId } ?: return
    val alertSetup = Intent(context, AlertSetupActivity::class.java)
    // Each field of the matched alert is copied into an extra, and the spot id goes under the key
    // "_id". These keys are what AlertSetupActivity receives, so renaming one here changes what
    // that screen gets.
    alertSetup.putExtra("_id", alertToEdit.spotId)
    alertSetup.putIntegerArrayListExtra("alertDirections", alertToEdit.directions)
    alertSetup.putExtra("alertMinThreshold", alertToEdit.windMin)
    alertSetup.putExtra("alertMaxThreshold", alertToEdit.windMax)
    alertSetup.putExtra("alertTrigger", alertToEdit.trigger)
    alertSetup.putExtra("alertFrequency", alertToEdit.frequency)
    alertSetup.putExtra("fromHour", alertToEdit.fromHour)
    alertSetup.putExtra("fromMinute", alertToEdit.fromMinute)
    alertSetup.putExtra("toHour", alertToEdit.toHour)
    alertSetup.putExtra("toMinute", alertToEdit.toMinute)
    alertSetup.putExtra("alertId", alertToEdit.alertId)
    alertSetup.putIntegerArrayListExtra("alertDays", alertToEdit.days)
    alertSetup.putExtra("alertEnabled", alertToEdit.isEnabled)
    context.startActivity(alertSetup)
}

fun goToNewAlertSetupActivity(context: Context, name: String?, spotId: Int) {
    val alertSetup = Intent(context, AlertSetupActivity::class.java)
    alertSetup.putExtra("_id", spotId)
    // A null name adds no alertStationName extra, so a new alert carries only the spot id.
    name?.let { alertSetup.putExtra("alertStationName", it) }
    context.startActivity(alertSetup)
}

fun getLocationAndSignIn(activity: Activity, alertsViewModel: AlertsViewModel) {
    val location = getLocation(activity)
    // If permission is missing or no provider has a fix, sign-in is skipped silently.
    location ?: return

    alertsViewModel.signIn(
        userToken = WFHelper.getInstance().getToken(activity),
        lat = location.latitude,
        lon = location.longitude,
        uniqueIdentifier = CalvaRixApplication.getUuid(activity)
    )
}

fun signOut(context: Context, alertsViewModel: AlertsViewModel) {
    alertsViewModel.signOut(userToken = WFHelper.getInstance().getToken(context))
}

fun getLocationAndSendHello(activity: Activity, alertsViewModel: AlertsViewModel) {
    val location = getLocation(activity)
    if (location == null && !RequestManager.getInstance(activity).isSignedIn) {
        return
    }
    // A hello is sent only when a location is available.
    location?.let {
        val timeZoneName = getDeviceTimeZone()
        alertsViewModel.hello(
            userToken = WFHelper.getInstance().getToken(activity),
            lat = it.latitude,
            lon = it.longitude,
            timeZoneName = timeZoneName,
            uniqueIdentifier = CalvaRixApplication.getUuid(activity)
        )
    }
}

fun getDeviceTimeZone(): String {
    // Returns the zone ID, such as "Europe/Paris", rather than an offset.
    return TimeZone.getDefault().id
}

fun goToAppSettings(context: Context) {
    try {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
        }.let {
            context.startActivity(it)
        }
    } catch (e: Exception) {
        // Any failure to start the settings screen is logged and swallowed, so callers never see
        // an exception.
        Log.e("AlertsManager", "Failed to go to app settings", e)
    }
}

fun getReverseGeocodedName(context: Context, lat: Double, lon: Double): String {
    val defaultString = context.getString(R.string.current_location)
    if (!Geocoder.isPresent()) {
        return defaultString
    }
    val locationName = try {
        // Asks for at most one result and uses the locality of the first one. A geocoder exception
        // is turned into null so that the fallback applies.
        Geocoder(context).getFromLocation(lat, lon, 1)?.firstOrNull()?.locality
    } catch (e: Exception) {
        null
    }
    // Falls back to the default string when there are no results or the locality is null.
    return locationName ?: defaultString
}

private fun getLocation(activity: Activity): Location? {
    if (ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return null
    }
    // The returned location can still be null even when permission is granted.
    return LocationRequest.getProvidersLocation(activity)
}
