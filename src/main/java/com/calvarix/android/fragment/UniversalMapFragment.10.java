package com.calvarix.android.fragment;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.derektrauger.library.XYZUrlTileProvider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.braravio.library.data.ModelRuns;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private TextView mapTypeText;
    private LinearLayout mapModelTextLayout;
    private static int mode;
    private boolean skipMap = false;



    public static boolean refreshAds = true;

    private static SeekBar mSeekBar;

    private View radarTopLayout;


    private View radarBottomLayout;


    private List<String> validModelTimeStepLabels;
    private List<String> validModelTimeSteps;
    private List<String> validModelMetaLabels;
    private TextView forecastDateSublabel;

    private ConstraintLayout sliderWrapperLayout;
    private ImageButton playPauseButton;
    private ImageView stepBackButton;
    private ImageView stepAheadButton;
    private boolean shouldCenter;
    private View emptyFavoritesView;
    private String selectedModelName;


    private Bitmap mGroundOverlayBitmap;
    private GroundOverlay groundOverlay;

    private CustomAnimationView customAnimationView;

    private View blockerView;
    private MapWrapperLayout mapWrapperLayout;
    private SupportMapFragment mapFragment;
    public boolean locationPermissionChecked = false;

    private GetForecastMapTask getFMTask;
    private ProgressBar infoProgress;
    private GoogleMap mMap;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    public MapSettingsControl mSettings;

    private boolean updateOnScroll = true;

    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }

    public void setMapTypeText(int type){
        switch (type){
            case 1:
                mapTypeText.setText(getString(R.string.onsite_reports));
                break;
            case 2:
                mapTypeText.setText(getString(R.string.wind_forecast_map));
                break;
            case 3:
                mapTypeText.setText(getString(R.string.favorites_map));
                break;
            case 4:
                mapTypeText.setText(getString(R.string.nowcast_map));
                break;
            case 5:
                mapTypeText.setText(getString(R.string.radar_map));
                break;
            case 6:
                mapTypeText.setText(getString(R.string.satellite_map));
                break;
            case 7:
                mapTypeText.setText(getString(R.string.sst_map));
                break;
            case 8:
                mapTypeText.setText(getString(R.string.temperature_forecast_map));
                break;
            case 9:
                mapTypeText.setText(getString(R.string.pressure_forecast_map));
                break;
            case 11:
                mapTypeText.setText(getString(R.string.custom_map));
                break;



            case 10:
                mapTypeText.setText(getString(R.string.nautical_map));
                break;
            case 12:
                mapTypeText.setText(R.string.flow_map);
                break;
            case 13:
                mapTypeText.setText(getString(R.string.live_wind_map));
                break;
            default:
                mapTypeText.setText(getString(R.string.wind_map));
        }
    }

    public void setShouldUpdateOnScroll(boolean shouldUpdateOnScroll) {
        updateOnScroll = shouldUpdateOnScroll;
    }

    public void setShouldCenter(boolean shouldCenter) {
        this.shouldCenter = shouldCenter;
    }

    private class MapInfoHolder {
        double left;
        double right;
        double bottom;
        double top;
        double zoom;
    }


    /**
     * Expects at least one run in r: the range runs from the first run's start to the last run's
     * end. An initialDate of "-1" forces 3-hour steps; otherwise the first run's step size is used
     * for every run.
     */
    private void calcTimeStepsFromModelsRuns(ArrayList<ModelRuns> r, String timeZone, String initialDate) {
        int numRuns = r.size() - 1;
        String runStart = r.get(0).getStartTimeUtc();
        String runEnd = r.get(numRuns).getEndTimeUtc();

        Log.d("forecast map activity", runStart + "|" + runEnd);
        int timeStep = 3;
        if(initialDate.equalsIgnoreCase("-1")){
            timeStep = 3;
        }else {
            timeStep = r.get(0).getTimeStep();
        }

        final int RUN_TIME_STEP = timeStep;

        // sdfS writes the step values sent with requests and uses a different offset pattern from
        // sdf. sdf has no zone set, so parsing relies on the offset in each string.
        SimpleDateFormat sdfS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        sdfS.setTimeZone(tz);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

        SimpleDateFormat sdfL = new SimpleDateFormat("EEE d MMM h a z");
        sdfL.setTimeZone(tz);

        SimpleDateFormat sdfMeta = new SimpleDateFormat("ddMMyyyy");
        sdfMeta.setTimeZone(tz);

        Date start = null;
        Date end = null;

        try {
            start = sdf.parse(runStart);
            end = sdf.parse(runEnd);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If either date fails to parse, runHours stays 0. The lists below are still cleared, but
        // nothing is added and the seek bar is left as it was.
        int runHours =0;
        if (start != null && end != null)
            runHours = hoursBetween(start, end);

        // This is the last step index. For example, 48 hours at 3-hour steps gives max = 15, so
        // the loop makes 16 steps, from +0 to +45 hrs.
        int max = (runHours / RUN_TIME_STEP) - 1;
        validModelTimeSteps.clear();
        validModelTimeStepLabels.clear();
        validModelMetaLabels.clear();


        sdfS.setTimeZone(TimeZone.getTimeZone(timeZone));

        int index = 0;
        int prevNumRunsIndex = 0;
        if (start != null && end != null) {
            for (int i = 0; i <= max; i++) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(start);
                cal.add(Calendar.HOUR, i * RUN_TIME_STEP);
                // index always equals i here, so the suffix is the offset from the first run's
                // start.
                validModelTimeStepLabels.add(sdfL.format(cal.getTime()) + " (+" + index * RUN_TIME_STEP + " hrs)");

                validModelTimeSteps.add(sdfS.format(cal.getTime()));

                // The step gets a meta label from the first run whose step count plus
                // prevNumRunsIndex reaches index. If no run matches, no meta label is added, and
                // this list can end up shorter than the step lists.
                for (ModelRuns mr : r) {
                    try {
                        int runStepCount = hoursBetween(sdf.parse(mr.getStartTimeUtc()), sdf.parse(mr.getEndTimeUtc())) / RUN_TIME_STEP;
                        if (index <= runStepCount + prevNumRunsIndex) {
                            validModelMetaLabels.add(selectedModelName + " " + mr.getModelRunName().toUpperCase() + sdfMeta.format(cal.getTime()));
                            prevNumRunsIndex = runStepCount;
                            break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                index++;
            }

            // Both values are the last step index. With no steps this is -1.
            mSeekBar.setSecondaryProgress(validModelTimeStepLabels.size() - 1);
            mSeekBar.setMax(validModelTimeStepLabels.size() - 1);
        }

    }



    /**
     * This locks the same monitor as the overlay update in setForecastImage, so the bitmap check
     * and its use do not run alongside each other.
     */
    private synchronized boolean hasValidBitmap(Bitmap b) {
        return b != null && !b.isRecycled();
    }

    /**
     * Swaps the single ground overlay for the current bitmap, stretched over whatever part of the
     * map the camera shows when this runs.
     */
    private void setForecastImage() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The fragment may be detached before the posted runnable runs.
                if (!isAdded()) return;

                synchronized (UniversalMapFragment.this) {
                    // Only one forecast overlay is kept; the old one is removed before a new one
                    // is added.
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                        groundOverlay = null;
                    }


                    float opacity;
                    final float alpha = 100.0f;
                    try {
                        // The stored value is 0..100 and is passed as transparency, so 40 gives
                        // 0.4, a higher value draws the image more transparent, and the fallback
                        // of 0 draws it fully opaque.
                        opacity = (float) PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0) / alpha;
                    } catch (Exception e) {
                        opacity = 0.0f;
                    }


                    setExtMapLayers();

                    if (hasValidBitmap(mGroundOverlayBitmap)) {
                        MapInfoHolder mapInfoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
                        Log.d("mapMinLon", String.valueOf(mapInfoHolder.left));
                        Log.d("mapMaxLon", String.valueOf(mapInfoHolder.right));
                        Log.d("mapMinLat", String.valueOf(mapInfoHolder.bottom));
                        Log.d("mapMaxLat", String.valueOf(mapInfoHolder.top));

                        LatLng southwest = new LatLng(mapInfoHolder.bottom, mapInfoHolder.left);
                        LatLng northeast = new LatLng(mapInfoHolder.top, mapInfoHolder.right);
                        LatLngBounds latLongBounds = new LatLngBounds(southwest, northeast);

                        // Drawn at zIndex 1, above the nautical tile layer at zIndex 0.
                        groundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(mGroundOverlayBitmap))
                                .positionFromBounds(latLongBounds)
                                .transparency(opacity)
                                .zIndex(1));
                    }

                    hideProgressBar();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.GONE);
                        }
                    });

                    refreshAds();
                }
            }
        });
    }

    /**
     * Requires a ready map and an attached fragment, and does nothing while offline.
     */
    public void forceFMRefresh() {
        if (mapFragment != null && mMap != null && isAdded()) {

            if (!Util.isNetworkConnected(getActivity())) {
                return;
            }

            emptyFavoritesView.setVisibility(View.GONE);

            MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
            Log.d("mapMinLon", String.valueOf(infoHolder.left));
            Log.d("mapMaxLon", String.valueOf(infoHolder.right));
            Log.d("mapMinLat", String.valueOf(infoHolder.bottom));
            Log.d("mapMaxLat", String.valueOf(infoHolder.top));

            double inTop = infoHolder.top;
            double inLeft = infoHolder.left;
            double inBottom = infoHolder.bottom;
            double inRight = infoHolder.right;

            Log.d("in background", inTop + "|" + inBottom + "|" + inRight + "|" + inLeft);

            LatLng c = mMap.getCameraPosition().target;
            final String centerLat = String.valueOf(c.latitude);
            final String centerLon = String.valueOf(c.longitude);
            final String zoom = String.valueOf(mMap.getCameraPosition().zoom);

            Log.d("in background", zoom);
            final String top = String.valueOf(inTop);
            final String left = String.valueOf(inLeft);
            final String bottom = String.valueOf(inBottom);
            final String right = String.valueOf(inRight);

            float scale = getResources().getDisplayMetrics().density;
            Log.d("screen density", "" + scale);
            final View view = mapFragment.getView();
            // map size in dp
            final String mapWidth = String.valueOf((int) ((view.getWidth() / scale) + 0.5f));
            final String mapHeight = String.valueOf((int) ((view.getHeight() / scale) + 0.5f));
            // While a request is still running, a new one is dropped rather than queued.
            if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) return;

            // In modes 12 and 13 the forecast image is dimmed. When it completes, an area forecast
            // is fetched using only the center, zoom and map size.
            if (mode == 12 || mode == 13) {

                OnTaskCompleted listener = new OnTaskCompleted() {
                    public void onTaskCompleted(String response) {

                        GetAreaForecastTask getAreaForecastTask = new GetAreaForecastTask();
                        getAreaForecastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerLat, centerLon, zoom, mapWidth, mapHeight);
                    }
                };

                boolean dimImage = true;
                getFMTask = new GetForecastMapTask(dimImage, listener);
                getFMTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerLat, centerLon, zoom, mapWidth, mapHeight, top, left, bottom, right);
            } else {
                boolean dimImage = false;
                getFMTask = new GetForecastMapTask(dimImage, null);
                getFMTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerLat, centerLon, zoom, mapWidth, mapHeight, top, left, bottom, right);
            }


        }
    }


    /**
     * Adds the nautical chart tile layer at most once. Later calls return early while any tile
     * overlay exists.
     */
    public void setExtMapLayers() {
        if (!tileOverlays.isEmpty()) return;
        // nautical charts
        boolean isNautical = (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("forecast_map_nautical_charts", "0")).intValue() == 1)
                || (mode == 10 || (mode == 11 && mSettings != null && mSettings.isNautical()));


        if (!isNautical) return;

        XYZUrlTileProvider tileProvider = new XYZUrlTileProvider(256, 256, "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d/{z}/{x}/{y}.png");
        // Without a map, nothing is added and tileOverlays stays empty, so a later call tries
        // again.
        if (mMap != null) {
            TileOverlay tileOverlay = mMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(tileProvider).zIndex(0));
            tileOverlays.add(tileOverlay);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Prepares the map view.
     */
    private void prepareMapView() {
        updateMapType();

        if (mSettings != null && !mSettings.isRadar() &&
                (mode != 6)) {
            setRadarControlsVisible(false);
        }



        if ((mSettings != null && mSettings.isRadar()) ||
                (mSettings != null && mSettings.isSst()) ||
                (mode == 6) ||
                (mode == 11 && !mSettings.isSatellite())) {
            refreshAds();

        } else {
            customAnimationView.setVisibility(View.GONE);
        }

        if (isForecastMode()) {
            radarTopLayout.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setVisibility(View.VISIBLE);
            blockerView.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setFocusable(true);
            forecastDateSublabel.setVisibility(View.VISIBLE);
            radarBottomLayout.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.GONE);
            stepAheadButton.setVisibility(View.VISIBLE);
            stepBackButton.setVisibility(View.VISIBLE);
            if (mapWrapperLayout != null)
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(30f, getActivity()));

        } else {
            // The model text stays visible in mode 3.
            if (mode != 3)
                mapModelTextLayout.setVisibility(View.GONE);

            radarTopLayout.setVisibility(View.GONE);
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }
            if (mapWrapperLayout != null)
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(0f, getActivity()));
        }

        if (mode == 3)
            updateTitle();

        if (isForecastMode() || mode == 10
                || (mode == 11 && mSettings != null && mSettings.isNautical())) {
            setExtMapLayers();
        }

        if (null != mMap) {

            // After the permission check, lacking both fine and coarse location falls back to
            // setMapLocation. The early return then skips the onsite report dialog.
            if (!locationPermissionChecked)
                setMapLocation();
            else {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    setMapLocation();
                    return;
                }

                // The my-location layer follows the "map_location" preference, which is on unless
                // it is set to something other than "1".
                mMap.setMyLocationEnabled("1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1")));
            }

            if (skipMap) {
                showOnsiteReportDialog();
            }

        }
    }

    /**
     * Applies the map type chosen in the preferences.
     */
    public void updateMapType() {

        if (null == mMap) return;
        String mapType = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("map_type", "satellite");
        // The map type is set only when it differs from the current one. An unrecognised
        // preference value leaves the map type unchanged.
        if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_satellite)) && mMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        } else if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_map)) && mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_terrain)) && mMap.getMapType() != GoogleMap.MAP_TYPE_TERRAIN) {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }



}
