package com.calvarix.android.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ILoadTile;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This fragment shows the main map screen.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    public static Date currentDateValue;
    public static ArrayList<Date> dateValues;
    private static TextView mDateTextView;
    private static SeekBar mSeekBar;
    private static int mode;
    public static boolean refreshAds = true;
    public static String sstDate = "";
    public MapSettingsControl mSettings;
    FlowVizOverlayView overlayFlowView;
    private GoogleMap mMap;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private TextView title;
    private ProgressBar infoProgress;
    private Spot lastSelectedSpot;
    private TextView date;
    private RelativeLayout rlLegend;
    private CustomTileProvider customTileProviderSst;
    private ImageButton playPauseButton;
    private TileOverlay customTileOverlay;
    private List<Spot> spotList = new ArrayList<>();
    private Intent autoRefreshIntent;
    private Handler handler = new Handler();
    private int delay = 30000;
    private Handler radarHandler = new Handler();
    private boolean mSpotOnsiteAnimationLoaded = true;
    private boolean mTileOvelayLoaded = true;
    private LocationManager mlocManager;
    private DownloadFiles downloadFiles;
    private AsyncTask fileDownloadTask;
    private boolean isNotMoved;
    private MapWrapperLayout mapWrapperLayout;

    /**
     * Returns only a cached fix and never requests a new one. GPS is tried first, then network,
     * then passive. The result is null when there is no location manager, fine-location permission
     * is missing, or no provider has a fix yet.
     */
    private Location getProvidersLocation() {


        Location location = null;

        Log.e("log_tag", "mlocManager=" + (mlocManager == null ? "null" : "not null"));
        if (mlocManager != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.e("log_tag", "in getProvidersLocation LocationManager.GPS_PROVIDER=" + (location == null ? "null" : "not null"));
            if (location == null) {
                location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Log.e("log_tag", "in getProvidersLocation LocationManager.NETWORK_PROVIDER=" + (location == null ? "null" : "not null"));
                if (location == null) {
                    location = mlocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    Log.e("log_tag", "in getProvidersLocation LocationManager.PASSIVE_PROVIDER=" + (location == null ? "null" : "not null"));
                }
            }

        }
        return location;
    }


    /**
     * Sets the action bar title to the name of the active profile. When that profile is the
     * signed-in user's favorites, the title becomes "<username>'s Favorites". If no profile has
     * the active id, the title is left unchanged.
     */
    private void updateTitle() {
        int profileId = com.calvarix.android.request.RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        if (getActivity() != null && Util.isNetworkConnected(getActivity())) {
            com.braravio.library.request.RequestManager.getInstance().getProfiles(getActivity(), WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // If we don't need to do anything, leave.
                    if (isAdded() == false) {
                        return;
                    }
                    // The profiles request is expected to deliver a Profiles object in msg.obj.
                    Profiles profiles = (Profiles) msg.obj;
                    // Without any profiles just use "favorites"
                    List<Profile> profilesList = profiles.getProfiles();
                    if (profilesList == null || profilesList.isEmpty()) {
                        actionBarHolder.title.setText(R.string.favorites);
                        if(refreshAds){
                            refreshAds();
                        }
                    } else {
                        // Only the first profile whose id equals the active id is used; the others
                        // are skipped.
                        for (Profile profile : profilesList) {
                            if (profileId != profile.getProfileID()) {
                                continue;
                            }
                            // The match is against the localized favorites string, so a profile
                            // named that way in another language falls through to its plain name.
                            if (TextUtils.equals(profile.getName(), getString(R.string.favorites)) && RequestManager.getInstance(getActivity()).isSignedIn()) {
                                User user = RequestManager.getInstance(getActivity()).getUser();
                                actionBarHolder.title.setText(user.getUsername() + "'s Favorites");
                            } else {
                                actionBarHolder.title.setText(profile.getName());
                            }
                            break;
                        }

                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Stores the position in the list, not an hour count: 0 = 72 h, 1 = 48 h, 2 = 24 h. The
     * default of 0 selects 72 hours, so reordering the list changes the meaning of saved values.
     */
    private void selectOnsiteReportsDuration() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int selectedIndex = preferences.getInt("onsite_reports_duration", 0);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.duration)
                .setSingleChoiceItems(new CharSequence[] {
                        getString(R.string.last_72_hours),
                        getString(R.string.last_48_hours),
                        getString(R.string.last_24_hours),
                }, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes before returning, so the new duration is already stored
                        // when refreshLastSearch runs.
                        preferences.edit()
                                .putInt("onsite_reports_duration", which)
                                .commit();
                        dialog.dismiss();

                        refreshLastSearch();
                    }
                })
                .show();
    }

    /**
     * Label sent with the analytics map event. Modes with no case here, such as 10, log an empty
     * string.
     */
    private String getModeString() {
        String modeString = "";
        switch (mode) {
            case 2:
                modeString = "Forecast_Wind";
                break;
            case 13:
                modeString = "Live_Wind";
                break;
            case 9:
                modeString = "Forecast_Pressure";
                break;
            case 8:
                modeString = "Forecast_Temperature";
                break;
            case 6:
                modeString = "Satellite";
                break;
            case 7:
                modeString = "Sea_Surface";
                break;
            case 1:
                modeString = "Onsite_Reports";
                break;
            case 4:
                modeString = "Nowcast";
                break;
            case 0:
                modeString = "Wind_Observation";
                break;
            case 5:
                modeString = "Radar";
                break;
            case 11:
                modeString = "Custom";
                break;
            case 12:
                modeString = "Flow_Map";
                break;
            default:
                modeString = "";
                break;
        }
        return modeString;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isForecastMode() && isAdded()) {
            // Starting a service while the app is in the background can throw, so a failed start
            // is only logged and the fragment carries on.
            try {
                getActivity().startService(autoRefreshIntent);
            } catch (SecurityException | IllegalStateException e) {
                Log.d("WAService", "Service start not allowed right now");
                Log.w("WAService", e.getMessage());
            }
        }

        if (getActivity() != null) {
            String isCanToggleAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds();
            boolean isSUBSCRIBER = "true".equalsIgnoreCase(isCanToggleAds);
            if (isSUBSCRIBER) {
                boolean showAd = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any refresh loop left from an earlier resume, so repeated resumes never run two
        // loops at once.
        handler.removeCallbacksAndMessages(null);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.GONE);
            }
        });
        prepareActionBar();
        prepareMapView();

        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Map", getContext());
        }
        Log.d("CalvaRix", "onResume");
        try {
            if (mSettings.isLegend()) {
                if (mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || isForecastMode()) {
                    rlLegend.setVisibility(View.VISIBLE);
                    refreshLegend();
                }
            } else {
                rlLegend.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        // Self-rescheduling loop that runs every delay ms (30000 = 30 s). It reposts even when no
        // spot is selected, and autoRefresh runs only when lastSelectedSpot is set.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (lastSelectedSpot != null) {
                    autoRefresh();
                }
                handler.postDelayed(this, delay);
            }
        }, delay);


        if (isAdded() && getActivity() != null && getContext() != null) {
            String map_sat_type = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");
            AnalyticsHelper.getInstance().logMapEvent("Map", getModeString(), requireContext());
        }
    }

    @Override
    public void onPause() {
        // Saves the camera so it can be restored later. Lat and lon are kept as floats of about 7
        // significant digits, for example 37.12345, which is roughly metre precision.
        if (mMap != null) {
            CameraPosition camPos = mMap.getCameraPosition();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putFloat("last_lat", (float) camPos.target.latitude)
                    .putFloat("last_lon", (float) camPos.target.longitude)
                    .putFloat("last_zoom", camPos.zoom)
                    .putFloat("last_tilt", camPos.tilt)
                    .putFloat("last_bearing", camPos.bearing)
                    .commit();
        }
        super.onPause();
    }

    /**
     * Polls every delay ms until onMapReady has set mMap, with no retry limit. Settings and map
     * setup therefore always run after the map exists.
     */
    private void setupMapDelayed(final long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    initSettings(mode);
                    setupMap();
                } else {
                    // If it's not yet ready just delay again.

                    setupMapDelayed(delay);
                }
            }
        }, delay);


    }

    /**
     * Removes each overlay from the map and from the list through the iterator, so the list is not
     * modified during iteration.
     */
    private void clearOverlays() {
        Iterator<TileOverlay> it = tileOverlays.iterator();
        while (it.hasNext()) {
            TileOverlay tileOverlay = it.next();
            tileOverlay.remove();
            it.remove();
        }
    }

    /**
     * Existing overlays are always cleared first, even when the map is null or the user is signed
     * out. In those cases the method leaves no tile layers at all.
     */
    private void updateMapTiles() {
        clearOverlays();
        if (mMap != null && RequestManager.getInstance(getActivity()).isSignedIn()) {
            if (!Util.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            } else {
                String map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");
                // Nautical charts are added when the overlay preference is "nautical", for mode
                // 10, or for mode 11 when the settings enable nautical.
                if (!map_overlay.equalsIgnoreCase("nautical")) {
                    switch (mode) {
                        case 11:
                            if (mSettings != null && mSettings.isNautical()) {
                                tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                            }
                            break;
                        case 10:
                            tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                            break;
                    }
                } else {
                    tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                }

                // Sea surface tiles continue only when the preference is "sst", or when settings
                // exist and have SST on or the mode is 7. With null settings, mode 7 alone is not
                // enough.
                if (!map_overlay.equalsIgnoreCase("sst") && (mSettings == null || !mSettings.isSst() && mode != 7)) {
                    return;
                }
                // One provider is built once and reused. Its overrides read the static date fields
                // on every call, so date changes apply without rebuilding it.
                if (customTileProviderSst == null)
                {
                    (customTileProviderSst = new CustomTileProvider(7, currentDateValue) {
                        @Override
                        public Date getDate() {
                            return currentDateValue;
                        }

                        @Override
                        public String getSSTDate() {
                            return sstDate;
                        }

                        @Override
                        public String getRadarApiKey() {
                            return getResources().getString(R.string.radar_api_key);
                        }
                    }).setListener(new ILoadTile() {
                        @Override
                        public void onStarted() {
                            showProgressBar();
                            mTileOvelayLoaded = false;
                        }

                        @Override
                        public void onFinished() {

                            // The progress bar is hidden only when the spot animation has also
                            // finished. Each loader checks the other's flag.
                            if (mSpotOnsiteAnimationLoaded) {
                                hideProgressBar();
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoProgress.setVisibility(View.GONE);
                                    }
                                });
                            }
                            mTileOvelayLoaded = true;
                        }
                    });
                } else {
                    customTileProviderSst.setMode(7);
                }
                tileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProviderSst)));
            }
        }
    }

    /**
     * Builds square tiles of tileSize pixels. An overlay name with no URL pattern returns null, so
     * that layer shows no tiles. fadeIn is off.
     */
    private TileOverlayOptions getTileOverlay(final String map_overlay, final int tileSize) {
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.tileProvider(new UrlTileProvider(tileSize, tileSize) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                String s = null;
                if (map_overlay.equalsIgnoreCase("nautical")) {
                    // This tile service takes level before row before column, with the zoom
                    // shifted down by two. For example, zoom 8, x 40, y 90 gives .../tile/6/90/40.
                    s = String.format("https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d", zoom - 2, y, x);
                } else if (map_overlay.equalsIgnoreCase("radar")) {
                    s = String.format("https://radar-tiles.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s", x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));

                } else if (map_overlay.equalsIgnoreCase("sst")) {
                    s = String.format("https://wx-engine.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256", x, y, zoom, sstDate);
                } else if (map_overlay.equalsIgnoreCase("satellite")) {
                    s = String.format("https://wx-engine.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s", x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                }
                Log.d("MapTilesUrl", String.valueOf(s));
                if (s == null) {
                    return null;
                }
                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        tileOverlayOptions.fadeIn(false);
        return tileOverlayOptions;
    }

    /**
     * Stops animation playback. It cancels any running download, moves the shown date to the
     * newest entry of dateValues, and removes the animated overlay. Radar is redrawn only when it
     * is enabled and the mode is not 6. dateValues must be non-null here.
     */
    private void stopRadarSst() {
        isNotMoved = false;
        if (fileDownloadTask != null) {
            fileDownloadTask.cancel(true);
            fileDownloadTask = null;
        }
        if (downloadFiles != null) {
            downloadFiles.cancel();
        }
        // Drops pending messages with what 0 from radarHandler, so no queued step runs after the
        // stop.
        radarHandler.removeMessages(0);
        if (dateValues.size() > 0) {
            currentDateValue = dateValues.get(dateValues.size() - 1);
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }
        playPauseButton.setImageResource(R.drawable.play_arrow_2);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(24);
        if (customTileOverlay != null) {
            customTileOverlay.remove();
        }
        if ((mSettings != null && mSettings.isRadar()) && mode != 6) {
            refreshRadar();
        }
    }

    /**
     * Linear scan that returns the first spot with the id, or null when none matches.
     */
    public Spot getSpotFromListById(int id) {
        for (Spot spot : spotList) {
            if (spot.getSpotId() == id) {
                return spot;
            }
        }
        return null;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The flow overlay view is created and added only once, even if the map is delivered
        // again. Index 1 places it right above the first child of the wrapper.
        if(overlayFlowView == null) {
            overlayFlowView = new FlowVizOverlayView(getContext());
            overlayFlowView.setLayout();
            mapWrapperLayout.addView(overlayFlowView,1);
        }
        mMap = googleMap;
    }
}
