package com.calvarix.android.fragment;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    private Handler handler = new Handler();
    private Handler radarHandler = new Handler();
    private GoogleMap mMap;
    private LocationManager mlocManager;
    private AlertDialog mInfoLoadedDialog;
    private AlertDialog mSaveMapDialog;
    private AlertDialog mSearchDialog;

    private ProfileDialog mCreateProfile;
    private ProfileDialog mChangeProfile;

    private Location mLocation;
    private boolean isLoading;
    private boolean skipMap = false;
    private DownloadFiles downloadFiles;
    private boolean shouldCenter;
    private boolean mSpotOnsiteAnimationLoaded = true;

    private int delay = 30000;
    public static Date currentDateValue;
    public static boolean sSettingsChanged;
    public MapSettingsControl mSettings;

    public static String sstDate = "";
    private static int mode;
    private static SeekBar mSeekBar;
    private static TextView mDateTextView;
    private List<String> modelIds;


    private TextView forecastDateSublabel;
    private List<String> modelNames;
    private String selectedModelId;

    private String selectedModelName;

    private ImageView stepAheadButton;
    private ImageView stepBackButton;
    private ImageButton playPauseButton;
    private TileOverlay customTileOverlay;
    private CustomTileProvider customTileProvider;

    private View radarTopLayout;
    private View blockerView;
    private ConstraintLayout sliderWrapperLayout;
    private View radarBottomLayout;
    private CustomAnimationView customAnimationView;
    private SupportMapFragment mapFragment;
    private ProgressBar infoProgress;

    public static ArrayList<Date> dateValues;
    TileOverlay[] radarOverlayArray;


    private ClusterManager<OnsiteReportGet> clusterManager;
    private AsyncTask modelDataByLatLonReuest;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    /**
     * Request codes: 1337 search result, 333 report pin, 444 settings, 555 spot detail.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Search magnifier glass result
        if (requestCode == 1337 && resultCode == 1) {
            searchNearby(data);
        }

        // Coming back by clicking pin/marker
        else if (requestCode == 333) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                // Missing extras default to 0, 0. The camera moves there at zoom 8 after a
                // one-second delay.
                final double lat = data.getDoubleExtra("onsite_report_lat_key", 0);
                final double lon = data.getDoubleExtra("onsite_report_lon_key", 0);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8.0F));
                    }
                }, 1000);

                // Switch to map mode 1 unless it is already shown
                if (mode != 1)
                    fragmentLoader.replaceFragment(instance(1));
            }
        }

        // Coming from settings/back button from settings screen
        else if (requestCode == 444) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                // Return from onsite report map screen
                if (data.getBooleanExtra("onsite_report", false))
                    skipMap = true;

                    // Apply changes settings
                else if (data.getBooleanExtra("apply_changes", false)) {

                    // Keeps the old settings object so the deserialized one can be compared with
                    // equals.
                    MapSettingsControl beforeChanges = mSettings;
                    mSettings = (MapSettingsControl) data.getSerializableExtra("settings_class");

                    // Apply settings
                    if (!mSettings.equals(beforeChanges)) {

                        sSettingsChanged = true;

                        // Load the settings fragment
                        if (mSettings.isLoadSettingsFragment()) {
                            mSettings.setLoadSettingsFragment(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment is replaced on the UI thread through
                                    // runOnUiThread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragmentLoader.replaceFragment(new SettingsFragment());
                                        }
                                    });
                                }
                            }).start();
                        } else {

                            // Only refresh if the forecast model has changed
                            if (isForecastMode() && (beforeChanges.getLastForecastId() == null || mode == 13 || (mSettings.getLastForecastId() != null && !beforeChanges.getLastForecastId().equals(mSettings.getLastForecastId())))) {

                                try {
                                    if ((mSettings.getLastForecastId()) != null && mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
                                        // Assumes modelIds and modelNames share the positions of
                                        // getForecastIds().
                                        int selectedPosition = mSettings.getForecastIds().indexOf((mSettings.getLastForecastId()));
                                        selectedModelId = modelIds.get(selectedPosition);
                                        selectedModelName = modelNames.get(selectedPosition);
                                    } else {
                                        selectedModelId = modelIds.get(0);
                                        selectedModelName = "Quicklook";
                                    }
                                } catch (Exception exception) {

                                    // Any failure while picking the model, such as a null list or
                                    // a bad index, falls back to id "-1" and "Quicklook".
                                    selectedModelId = "-1";
                                    selectedModelName = "Quicklook";
                                }

                                forceFMRefresh();
                            }

                            // commit() writes synchronously, so both values are stored before the
                            // fragment is reloaded below.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", mSettings.isLegend()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_overlay_opacity", mSettings.getOpacity()).commit();

                            // Reload the map in the current mode
                            fragmentLoader.replaceFragment(instance(mode));

                        }
                    }
                }
            }
        }

        // Coming back from spot detail
        else if (requestCode == 555 && resultCode == Activity.RESULT_OK && data != null) {

            final double lat = data.getDoubleExtra("spot_detail_lat_key", 0);
            final double lon = data.getDoubleExtra("spot_detail_lon_key", 0);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8.0F));
                }
            }, 1000);
        }

        // The superclass receives every result, handled here or not.
        Log.d("onActivityResult", "true");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Location sources are tried in order: the map's my-location, then the provider location after
     * the fine-location permission. Otherwise -1000, -1000 is passed; it lies outside valid
     * latitude and longitude and marks "no location".
     */
    private void showOnsiteReportDialog() {

        if (mMap == null)
            return;

        mLocation = null;


        if (mMap.isMyLocationEnabled())
            mLocation = mMap.getMyLocation();

        if (mLocation != null) {

            double latitude = mLocation.getLatitude();
            double longitude = mLocation.getLongitude();

            // skipMap is reset before every start of the onsite report screen, on each branch.
            skipMap = false;
            startOnsiteReportActivity(latitude, longitude);
        } else if (mlocManager != null) {
            requestPermission(new PermissionResultListener() {
                @Override
                public void onPermissionAllowed() {
                    Location locFinal = getProvidersLocation();
                    skipMap = false;

                    if (locFinal == null)
                        startOnsiteReportActivity(-1000, -1000);
                    else
                        startOnsiteReportActivity(
                                locFinal.getLatitude(),
                                locFinal.getLongitude()
                        );
                }

                @Override
                public void onPermissionDenied() {
                    skipMap = false;
                    startOnsiteReportActivity(-1000, -1000);
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            skipMap = false;
            startOnsiteReportActivity(-1000, -1000);
        }
    }

    /**
     * Returns false for a null intent or a missing or zero "_id".
     */
    public boolean searchNearby(Intent data) {

        if (data == null)
            return false;

        int spotId = data.getIntExtra("_id", 0);
        if (spotId == 0)
            return false;

        // The id is zeroed and written back to the activity intent, so passing that intent here
        // again returns false at the id check.
        data.putExtra("_id", 0);
        getActivity().setIntent(data);

        Spot spot = RequestManager.getInstance(getActivity()).getSpotById(spotId);

        Location location = new Location("gps");
        location.setLatitude(spot.getLatitude());
        location.setLongitude(spot.getLongitude());
        shouldCenter = true;
        // Mode 4 sends 1 and every other mode sends 0.
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == 4 ? 1 : 0, spotLoadingListener);
        mSpotOnsiteAnimationLoaded = false;

        // The search is stored as GPS type, with coordinates saved as strings.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("search_type_state", "GPS");
        editor.putString("search_parameter_lat", String.valueOf(location.getLatitude()));
        editor.putString("search_parameter_lon", String.valueOf(location.getLongitude()));
        editor.commit();
        showProgressBar();
        // Posted to the main looper so the view change runs on the UI thread whatever thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.VISIBLE);
            }
        });

        return true;

    }

    private void searchByLocation(Location location) {
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == 4 ? 1 : 0, spotLoadingListener);
        showProgressBar();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {

        cancelRequests();

        if (mInfoLoadedDialog != null)
            mInfoLoadedDialog.dismiss();

        if (mSearchDialog != null)
            mSearchDialog.dismiss();

        if (downloadFiles != null) {
            downloadFiles.cancel();
        }

        if (mChangeProfile != null)
            mChangeProfile.dismissDialogs();

        if (mCreateProfile != null)
            mCreateProfile.dismissDialogs();

        if (mSaveMapDialog != null)
            mSaveMapDialog.dismiss();

        if (modelDataByLatLonReuest != null)
            modelDataByLatLonReuest.cancel(true);

        // Drops pending runnables on this handler before the view goes away.
        handler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    /**
     * Visible bounds in degrees plus a zoom level derived from the camera.
     */
    private class MapInfoHolder {
        double zoom;
        double left;
        double top;
        double right;
        double bottom;
    }

    private MapInfoHolder getInfoHolder(Projection proj, CameraPosition cameraPosition) {

        MapInfoHolder mapInfoHolder = new MapInfoHolder();

        double leftLon = proj.getVisibleRegion().latLngBounds.southwest.longitude;
        double topLat = proj.getVisibleRegion().latLngBounds.northeast.latitude;
        double rightLon = proj.getVisibleRegion().latLngBounds.northeast.longitude;
        double bottomLat = proj.getVisibleRegion().latLngBounds.southwest.latitude;

        int orientation = getActivity().getResources().getConfiguration().orientation;

        // Zoom is reported one level above the camera, for example camera 5.0 gives 6.0. In
        // landscape below 2.12 it is kept as is, with longitudes swapped and latitudes ordered by
        // max and min.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && cameraPosition.zoom < 2.12) {
            // In landscape at low zoom, left and right edges are swapped
            mapInfoHolder.top = Math.max(topLat, bottomLat);
            mapInfoHolder.bottom = Math.min(topLat, bottomLat);
            mapInfoHolder.left = rightLon;
            mapInfoHolder.right = leftLon;
            mapInfoHolder.zoom = cameraPosition.zoom;
        } else {
            mapInfoHolder.top = topLat;
            mapInfoHolder.bottom = bottomLat;
            mapInfoHolder.right = rightLon;
            mapInfoHolder.left = leftLon;
            mapInfoHolder.zoom = cameraPosition.zoom + 1;
        }

        return mapInfoHolder;
    }

    private void refreshStaticRadarTile() {
        if (customTileProvider == null) {
            // Created once and reused. Its getters read the static fields when tiles are
            // requested, so later changes to currentDateValue or sstDate apply without a new
            // provider.
            customTileProvider = new CustomTileProvider(5, currentDateValue) {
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
            };
        } else {
            customTileProvider.setMode(5);
            // Drops the old overlay from the list before it is replaced, so the list holds only
            // the current static overlay.
            tileOverlays.remove(customTileOverlay);
        }
        if (customTileOverlay != null) {
            customTileOverlay.remove();
        }
        customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
        tileOverlays.add(customTileOverlay);
    }


    private void onMapMoved(CameraPosition cameraPosition) {
        // The animation view is hidden as soon as the map moves.
        customAnimationView.setVisibility(View.GONE);
        Log.d("AnimatedRadar", "touchEventTriggeredMapMovement");
        double lon = cameraPosition.target.longitude;
        double lat = cameraPosition.target.latitude;
        double mZoom = cameraPosition.zoom;
        Log.d("AnimatedRadar", "Requested Zoom: " + mZoom);
        // Stays empty in radar mode or when the map view is null, and then an empty list is handed
        // to DownloadFiles.
        String[] satellitePics = new String[]{};


        if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length - 1; i++) {
                radarOverlayArray[i].remove();
            }
        }
        // Sized to the current frame list, so frame i maps to index i here and in dateValues.
        radarOverlayArray = new TileOverlay[dateValues.size()];
        if (customTileOverlay != null)
            customTileOverlay.setTransparency(0);

        // Outside radar mode the SST tile is set and satellite images are downloaded instead of
        // radar frames.
        if (!mSettings.isRadar())
            setRadarSstTile();

        setRadarControlsVisible(true);

        mSeekBar.setSecondaryProgress(24);
        mSeekBar.setProgress(24);

        View view = mapFragment.getView();
        float density = getResources().getDisplayMetrics().density;
        if (view != null) {
            if (mSettings.isRadar()) {
                for (int i = 0; i < dateValues.size(); i++) {
                    // Each provider's getDate reads the static currentDateValue at call time. The
                    // animation loop sets that field to the frame being shown.
                    currentDateValue = dateValues.get(i);
                    CustomTileProvider customTileProvider = new CustomTileProvider(5, dateValues.get(i)) {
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
                    };
                    // Transparency 1 makes the overlay fully invisible. Frames are added hidden
                    // and revealed one at a time by the animation loop.
                    TileOverlay newCustomTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider).transparency(1));
                    tileOverlays.add(newCustomTileOverlay);
                    radarOverlayArray[i] = newCustomTileOverlay;
                }
                isLoading = true;
                showProgressBar();
                mDateTextView.setText(R.string.loading);

                // Steps through the radar frames; the first pass only loads them, later passes show them
                final int[] delay = {150};
                final int[] counter = {0};
                final int[] shouldBeVisible = {0};
                // Animation loop. The first pass over dateValues runs every 150 ms and only
                // advances the counter, so the hidden overlays can load their tiles. When the
                // counter reaches the frame count it wraps to 0, frames become visible and the
                // delay rises to 250 ms. With 10 frames that is about 1.5 s of loading, then a 2.5
                // s cycle. The runnable always reposts itself.
                radarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldBeVisible[0] == 1 && radarOverlayArray != null && customTileOverlay != null && dateValues.size() > 0) {
                            // Shows the current frame, hides the base overlay and hides the
                            // previous frame. At counter 0 the previous frame is the last one, so
                            // the cycle wraps without leaving a frame visible.
                            radarOverlayArray[counter[0]].setTransparency(0);
                            customTileOverlay.setTransparency(1);

                            if (counter[0] > 0)
                                radarOverlayArray[counter[0] - 1].setTransparency(1);
                            else
                                radarOverlayArray[dateValues.size() - 1].setTransparency(1);
                            currentDateValue = dateValues.get(counter[0]);
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(counter[0])));
                        }

                        // The seek bar gets the counter after the increment, so frame 0 shows as
                        // progress 1 and the last frame as dateValues.size().
                        counter[0]++;

                        if (shouldBeVisible[0] == 1) {
                            mSeekBar.setSecondaryProgress(counter[0]);
                            mSeekBar.setProgress(counter[0]);
                        }
                        if (counter[0] == dateValues.size()){
                            counter[0] = 0;
                            shouldBeVisible[0] = 1;
                            delay[0] = 250;
                        }

                        radarHandler.postDelayed(this,delay[0]);

                    }
                }, 250);
            } else {
                satellitePics = Utils.getSatelliteUrlArray(lat, lon, mZoom, view.getHeight(), view.getWidth());
            }
        }
        if (!mSettings.isRadar()) {
            isLoading = true;
            showProgressBar();
            mDateTextView.setText(R.string.loading);

            // While a download is running, this thread blocks on its monitor. The replacement
            // starts only after wait() returns, inside the same lock.
            if (downloadFiles != null && downloadFiles.running) {
                synchronized (downloadFiles) {
                    try {
                        downloadFiles.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    downloadFiles = new DownloadFiles(satellitePics);
                    downloadFiles.start();
                }
            } else {
                downloadFiles = new DownloadFiles(satellitePics);
                downloadFiles.start();

            }
        }


    }

    /**
     * True shows the play button and hides the step buttons and forecast sublabel. False hides
     * only the containers and leaves child visibility as it was.
     */
    private void setRadarControlsVisible(boolean visible) {
        if (visible) {
            sliderWrapperLayout.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setFocusable(true);
            blockerView.setVisibility(View.VISIBLE);
            radarBottomLayout.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.VISIBLE);
            stepAheadButton.setVisibility(View.GONE);
            stepBackButton.setVisibility(View.GONE);
            forecastDateSublabel.setVisibility(View.GONE);
            radarTopLayout.setVisibility(View.VISIBLE);
        } else {
            sliderWrapperLayout.setVisibility(View.GONE);
            blockerView.setVisibility(View.GONE);
            radarBottomLayout.setVisibility(View.GONE);
            radarTopLayout.setVisibility(View.GONE);
        }

    }

    private void insteadOfZoom(){
        // Re-cluster the markers and switch to a distance-based clustering algorithm
        clusterManager.cluster();
        // cluster() runs before the new algorithm is set, so this pass still uses the previous
        // algorithm.
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<OnsiteReportGet>(new NonHierarchicalDistanceBasedAlgorithm<OnsiteReportGet>()));
    }
}
