/*
 * Hosts the alert-settings screen as a Compose navigation graph inside a fragment and holds the
 * Compose state that the graph reads: the alerts list, the location label and the two permission
 * flags. When the view is created, it sets up the shared action bar, gets AlertsViewModel, copies
 * the view model's alerts LiveData into the alerts state and starts a fetch with the user token.
 * Permission checks in onCreate, onResume and the grant callbacks set the flags. Once fine
 * location is granted, the device location is reverse-geocoded on the IO dispatcher and the name
 * is written back on Main. toggleAlert turns a Handler callback into a suspend result, and
 * toggleCurrentLocationAlert sends the location, device id and time zone to the view model.
 */
package com.calvarix.android.alerts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.braravio.library.WFHelper
import com.calvarix.android.LocationRequest
import com.calvarix.android.R
import com.calvarix.android.CalvaRixApplication
import com.calvarix.android.data.Alert
import com.calvarix.android.fragment.PermissionRequestFragment
import com.calvarix.android.interfaces.PermissionResultListener
import com.calvarix.android.request.ChangeAlertStatusRequest
import com.calvarix.android.request.RequestManager
import earth.tempest.alertui.model.TopLevelAlert
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TopLevelAlertsConfigurationFragment : PermissionRequestFragment() {

    /**
     * Assigned in onViewCreated, so graph code or toggleCurrentLocationAlert that uses it before
     * then throws UninitializedPropertyAccessException.
     */
    internal lateinit var alertsViewModel: AlertsViewModel

    /**
     * Compose state fed from the view model's LiveData, so the nav graph recomposes whenever a
     * fetch delivers a new list.
     */
    internal var alerts = mutableStateOf<List<TopLevelAlert>>(emptyList())
    /**
     * Initial label, shown until setLocationName writes the reverse-geocoded name.
     */
    var currentLocation = mutableStateOf("Current Location")
    var locationPermissionGranted = mutableStateOf(false)
    var notificationPermissionGranted = mutableStateOf(false)
    /**
     * Filled asynchronously from onViewCreated and stays empty until getAllAlerts returns.
     */
    private var allAlerts: List<Alert> = emptyList()

    /**
     * Lazy so that requireContext runs only on first use; reading it before the fragment is
     * attached throws IllegalStateException.
     */
    internal val userToken by lazy { WFHelper.getInstance().getToken(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Request notification permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The prompt appears only on API 33 and above, because requestNotificationPermission
            // checks the SDK level.
            requestNotificationPermission()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume so that grants made in system settings while away are picked
        // up; this only raises the flags and never clears them.
        val granted = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            locationPermissionGranted.value = true
            setLocationName()
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionGranted.value = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The whole screen is Compose, hosted in a ComposeView instead of an inflated layout.
        return ComposeView(requireContext()).apply {
            setContent {
                val navController = rememberNavController()

                // Track navigation changes to update title
                navController.addOnDestinationChangedListener { _, destination, _ ->
                    when (destination.route) {
                        "alerts" -> actionBarHolder.title.setText(R.string.notifications)
                        "gov_alerts" -> actionBarHolder.title.setText(R.string.government_alerts)
                        "wind_alerts" -> actionBarHolder.title.setText(R.string.wind_alerts)
                    }
                }

                // Starts at the "alerts" route; the title listener above only reacts if
                // AlertsNavGraphLambda uses exactly the route strings it matches.
                NavHost(navController, "alerts", builder = AlertsNavGraphLambda(this@TopLevelAlertsConfigurationFragment, this@apply, navController))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared action bar is reset each time the view is created, leaving only the menu
        // button and the title visible.
        actionBarHolder.btnLeftText.visibility = View.GONE
        actionBarHolder.btnMenu.visibility = View.VISIBLE
        actionBarHolder.fillerView.visibility = View.INVISIBLE
        actionBarHolder.btnRightText.visibility = View.GONE
        actionBarHolder.searchBar.visibility = View.INVISIBLE
        actionBarHolder.btnLocation.visibility = View.GONE
        actionBarHolder.refresh.visibility = View.GONE
        actionBarHolder.title.text = getString(R.string.notifications)
        actionBarHolder.title.visibility = View.VISIBLE

        // Scoped to this fragment, so the view model survives configuration changes but is cleared
        // when the fragment is destroyed.
        alertsViewModel = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        ).get(AlertsViewModel::class.java)

        // Tied to viewLifecycleOwner, so updates stop once the view is torn down, even if the
        // fragment instance lives on in the back stack.
        alertsViewModel.alerts.observe(viewLifecycleOwner) { fetchedAlerts ->
            alerts.value = fetchedAlerts
        }

        // Runs on every view creation, including a return from the back stack, so the list is
        // refetched each time.
        alertsViewModel.fetchAlerts(userToken)


        lifecycleScope.launch {
            allAlerts = getAllAlerts()
        }
    }

    /**
     * Turns the Handler-based request into a suspend call; the Handler runs on the main looper, so
     * resumption happens on the main thread. Any message code other than SUCCESS becomes a
     * failure, and if no message ever arrives the caller stays suspended.
     */
    internal suspend fun toggleAlert(alertId: Int, enabled: Boolean): Result<Unit> = suspendCoroutine { continuation ->
        val mainLooper = Looper.getMainLooper()
        RequestManager.getInstance(context).changeAlertStatus(
            alertId, enabled,
            object : Handler(mainLooper) {
                override fun handleMessage(msg: Message) {
                    continuation.resume(
                        if (msg.what == ChangeAlertStatusRequest.SUCCESS) Result.success(Unit)
                        else Result.failure(IllegalStateException("changeAlertStatus failed"))
                    )
                }
            }
        )
    }

    internal fun requestLocationPermissionOrGoToSettings() {
        val isLocationEnabled = isLocationEnabled(requireContext())
        // When both GPS and network providers are off, the user is sent to system location
        // settings and no permission is requested; they must trigger this again after returning.
        if(!isLocationEnabled){
            goToLocationSettings()
        } else {
            requestPermission(object : PermissionResultListener {
                override fun onPermissionAllowed() {
                    locationPermissionGranted.value = true
                    setLocationName()
                }

                override fun onPermissionDenied() {
                    locationPermissionGranted.value = false
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API 33), so nothing is
        // requested below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(object : PermissionResultListener {
                override fun onPermissionAllowed() {
                    notificationPermissionGranted.value = true
                }

                override fun onPermissionDenied() {
                    notificationPermissionGranted.value = false
                }
            }, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun setLocationName() {
        // Returns without changing currentLocation when permission is not flagged or no location
        // fix is available.
        val latLon = getLatLon() ?: return
        // Geocoding runs off the main thread, and only the state write switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val newLocationName =
                getReverseGeocodedName(requireContext(), latLon.latitude, latLon.longitude)
            withContext(Dispatchers.Main) {
                currentLocation.value = newLocationName
            }
        }
    }

    private fun getLatLon(): Location? {
        // Checks the Compose flag, not the system permission, so a location is returned only after
        // onResume or a grant callback has set the flag.
        if (!locationPermissionGranted.value) return null
        return LocationRequest.getProvidersLocation(activity)
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        // An exception from either query is logged and leaves that provider counted as off; for
        // example, GPS off and network on still returns true.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            Log.e("AlertConfiguration","Error checking location services",e)
        }
        return gpsEnabled || networkEnabled
    }

    private fun goToLocationSettings(){
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // If no activity handles this intent, the exception is only logged and nothing is shown to
        // the user.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("AlertConfiguration", "Error opening location settings", e)

        }
    }

    /**
     * Toggle the CURRENT_LOCATION alert.
     */
    internal fun toggleCurrentLocationAlert(enabled: Boolean) {
        // Disabling needs no location, so it skips the permission and location lookup entirely.
        if (!enabled) {
            alertsViewModel.updateAlertSettingsForCurrentLocation(
                userToken = userToken,
                enabled = false
            )
        } else {
            // With no location available, the enable request is never sent to the view model.
            val latLon = getLatLon() ?: return
            // The app-level UUID is what gets sent as deviceName.
            val uuid = CalvaRixApplication.getUuid(requireContext())
            val timeZone = getDeviceTimeZone()
            // Both the blocking geocoder call and the view model update run on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) {
                val locationName = getReverseGeocodedName(
                    requireContext(),
                    latLon.latitude,
                    latLon.longitude
                )
                alertsViewModel.updateAlertSettingsForCurrentLocation(
                    userToken = userToken,
                    locationName = locationName,
                    deviceName = uuid,
                    lat = latLon.latitude,
                    lon = latLon.longitude,
                    timeZoneName = timeZone,
                    enabled = true
                )
            }
        }
    }
}
