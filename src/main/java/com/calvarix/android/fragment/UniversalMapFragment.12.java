package com.calvarix.android.fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.SingleItemLegendPage;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.DownloadLegend;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    private static int mode;

    public static boolean sLoadNewSettings;

    public static boolean sLoadSavedMap;

    /**
     * Starts at -1, so the first initSettings call builds settings whatever the mode. Being
     * static, it is shared by all instances, as mode is.
     */
    private static int sPreviousMode = -1;

    public static SavedMap sSavedMap;

    public MapSettingsControl mSettings;

    private GoogleMap mMap;

    private List<Spot> spotList = new ArrayList<>();
    private TextView upgradeButtonText;
    private ConstraintLayout upgradeLayout;
    private TabLayout tabLayout;
    private ConstraintLayout sliderWrapperLayout;
    private Boolean upsellButtonShouldBeVisible;
    private ImageManager imageManager;
    private boolean imageManagerInitializated = false;

    private List<LegendPage> legendPages = new ArrayList<>();
    private LegendAdapter legendAdapter;

    private final List<Marker> markerList = new ArrayList<>();
    private List<String> modelNames;


    private MapSettingsControl getNewSettings() {
        int mMapOverlayOpacity = 0;
        if (isAdded() && getActivity() != null) {
            try {
                mMapOverlayOpacity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0);
            } catch (Exception e) {
                // keep the default opacity
            }
        }
        int overlayDefaultValue = 0;
        // Resets the stored forecast parameter to 0 on every fresh build. getForecastLegendBitmap
        // reads this value back from preferences, so this key decides which legend is shown unless
        // the mode overrides it. commit() writes it synchronously, before any later read.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_parameter", 0).commit();
        String mMapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");
        int duration = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("onsite_reports_duration", 0);

        MapSettingsControl msc = new MapSettingsControl(mMapType, duration, overlayDefaultValue, mMapOverlayOpacity, modelNames);
        msc.setMode(mode);

        // Modes not listed leave every layer flag false. Modes 0 and 10 both show weather
        // stations.
        switch (mode) {
            case 1:
                msc.setOnsiteReports(true);
                break;
            case 4:
                msc.setNowcastSpots(true);
                break;
            case 5:
                msc.setRadar(true);
                break;
            case 7:
                msc.setSst(true);
                break;
            case 0:
            case 10:
                msc.setWeatherStation(true);
                break;
        }


        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("Nautical")) {
            msc.setNautical(true);
        }
        // The legend is turned on only when the preference is on (default true) and either a
        // nowcast, station, SST or radar layer is set or the mode is 2, 8, 9 or 12. Every other
        // case returns early with the legend off. For example, mode 1 with only onsite reports
        // gets no legend.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_top_legend", true)) {
            if (!msc.isNowcastSpots()) {
                if (!msc.isWeatherStation()) {
                    if (!msc.isSst()) {
                        if (!msc.isRadar()) {
                            if (mode != 2 && mode != 12 && mode != 8 && mode != 9) {

                                return msc;
                            }
                        }
                    }
                }
            }
            msc.setLegend(true);
        }
        return msc;
    }




    /**
     * A stored "map_settings" JSON always wins and is parsed again on every call, whatever the
     * mode or the static flags. Otherwise settings are rebuilt only when none exist yet, the mode
     * changed, or sLoadNewSettings is set.
     */
    private void initSettings(int modeOfTheMap) {
        if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null) != null) {
            mSettings = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null), MapSettingsControl.class);
        } else {
            if (mSettings == null || sPreviousMode != modeOfTheMap || sLoadNewSettings) {
                sPreviousMode = modeOfTheMap;
                sLoadNewSettings = false;
                // sLoadSavedMap is cleared before use, so a saved map's settings apply once.
                // sSavedMap must be non-null whenever this flag is set.
                if (sLoadSavedMap) {
                    sLoadSavedMap = false;
                    if (isAdded() && getActivity() != null) {
                        mSettings = getSavedMapSettings();
                    }
                } else {
                    if (isAdded() && getActivity() != null) {
                        mSettings = getNewSettings();
                    }
                }
            }
        }
    }

    private MapSettingsControl getSavedMapSettings() {
        return sSavedMap.getMapSettingsControl();
    }

    /**
     * Uses the bounding box of the four visible corners. With a tilted or rotated camera, the box
     * covers more than the visible area. mMap must be ready, and the call must run on the main
     * thread.
     */
    public boolean isVisibleArea(Marker m) {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        final VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
        builder.include(visibleRegion.farLeft).include(visibleRegion.farRight).include(visibleRegion.nearLeft).include(visibleRegion.nearRight);
        LatLngBounds bound = builder.build();
        return bound.contains(m.getPosition());
    }

    /**
     * Nothing is sent unless the user is signed in. If a JSONException is thrown part way, the
     * options built so far are still sent.
     */
    private void saveMap(String title) {
        JSONObject options = new JSONObject();
        try {
            options.put("lat", mMap.getCameraPosition().target.latitude);
            options.put("lon", mMap.getCameraPosition().target.longitude);
            options.put("zoom", mMap.getCameraPosition().zoom);
            options.put("mapBackground", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite"));

            if (isForecastMode()) {
                options.put("mapMode", "fx");
            } else {
                options.put("mapMode", "obs");
            }
            JSONObject overlays = new JSONObject();
            JSONObject markers = new JSONObject();
            boolean hasVisibleMarkers = false;
            if (mSettings.isNowcastSpots()) {
                JSONArray locationModes = new JSONArray();
                for (Marker m : markerList) {
                    if (isVisibleArea(m)) {
                        if (!hasVisibleMarkers) {
                            hasVisibleMarkers = true;
                        }
                        // Marker titles are parsed as decimal spot ids. A non-numeric title throws
                        // NumberFormatException, which the JSONException catch does not take.
                        // Markers with no matching spot add nothing.
                        Spot spot = spotList != null ? spotList.stream().filter(s -> s.getSpotId() == Integer.parseInt(m.getTitle())).findFirst().orElse(null) : null;
                        if (spot != null)
                            locationModes.put(spot.getType());
                    }
                }
                markers.put("loc", locationModes);
                // "loc" and "data" get the same array.
                markers.put("data", locationModes);
            }


            // When nowcast and station flags are both set, this pass replaces the "loc" and "data"
            // written by the nowcast pass. hasVisibleMarkers is shared by both passes.
            if (mSettings.isWeatherStation()) {
                JSONArray locationModes = new JSONArray();
                for (Marker m : markerList) {
                    if (isVisibleArea(m)) {
                        if (!hasVisibleMarkers) {
                            hasVisibleMarkers = true;
                        }
                        Spot spot = spotList != null ? spotList.stream().filter(s -> s.getSpotId() == Integer.parseInt(m.getTitle())).findFirst().orElse(null) : null;
                        if (spot != null)
                            locationModes.put(spot.getType());
                    }
                }
                markers.put("loc", locationModes);
                markers.put("data", locationModes);
            }
            // With no marker in view, the "markers" key is left out of the overlays.
            if (hasVisibleMarkers)
                overlays.put("markers", markers);

            if (mSettings.isOnsiteReports()) {
                JSONObject onSite = new JSONObject();
                // Maps the duration index to minutes: 0 is 4320 (72 h), 1 is 2880 (48 h) and 2 is
                // 1440 (24 h). Any other index adds an empty onsite object.
                switch (mSettings.getDuration()) {
                    case 0:
                        onSite.put("time_start_offset_minutes", 4320);
                        break;
                    case 1:
                        onSite.put("time_start_offset_minutes", 2880);
                        break;
                    case 2:
                        onSite.put("time_start_offset_minutes", 1440);
                        break;
                }
                overlays.put("onsite-reports", onSite);
            }
            if (mSettings.isRadar()) {
                overlays.put("radar", 1);
            }
            if (mSettings.isSst()) {
                overlays.put("sst", 1);
            }
            if (isForecastMode()) {
                JSONObject fx = new JSONObject();
                fx.put("param", mSettings.getParameter());
                if (mSettings.getLastForecastId() != null) {
                    fx.put("modelId", mSettings.getLastForecastId());
                } else {
                    fx.put("modelId", "-1");
                }
                overlays.put("fx", fx);
            }
            options.put("overlays", overlays);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same profileId keys the "map_count" entry in the callback, so the counts are kept
        // per profile.
        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        HashMap<String, String> data = new HashMap<>();
        data.put("profile_id", "" + profileId);
        data.put("container_type_id", "Map");
        data.put("options", options.toString());

        data.put("name", title);
        if (RequestManager.getInstance(getActivity()).isSignedIn()) {
            // Handler() binds to the calling thread's looper, so the callback runs there. msg.obj
            // must be a Boolean, or the cast fails. The per-profile map count rises only on
            // success.
            com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(getActivity(), WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if ((boolean) msg.obj) {
                        Toast.makeText(getActivity(), R.string.added_to_favorite, Toast.LENGTH_SHORT).show();
                        int defValue = 0;
                        int mapCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count" + profileId, defValue) + 1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("map_count" + profileId, mapCount).commit();
                    } else if (!Util.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();

                    }
                }
            }, data);
        }
    }

    /**
     * Replaces every legend page with this one bitmap and hides the tabs. If the file cannot be
     * decoded, the page holds a null bitmap, and nothing is cached.
     */
    private void cacheBitmapAndRefreshLegend(String savePath) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), savePath);
        if (imageManagerInitializated && savePath != null && bitmapDrawable.getBitmap() != null)
            imageManager.addBitmapToCache(savePath, bitmapDrawable.getBitmap());
        legendPages.clear();
        legendPages.add(new BitmapLegendPage(bitmapDrawable.getBitmap()));
        tabLayout.setVisibility(View.GONE);
        legendAdapter.notifyDataSetChanged();
    }

    private void refreshLegend() {
        legendPages.clear();
        legendPages.addAll(getLegendPages());
        // Tabs are hidden only for exactly one page. An empty list leaves them visible.
        if (legendPages.size() == 1)
            tabLayout.setVisibility(View.GONE);
        else
            tabLayout.setVisibility(View.VISIBLE);
        legendAdapter.notifyDataSetChanged();
    }

    private List<LegendPage> getLegendPages() {

        List<LegendPage> legends = new ArrayList<>();

        if (isForecastMode()) {
            legends.add(new BitmapLegendPage(getForecastLegendBitmap()));
        } else {
            if (mSettings.isWeatherStation()) {
                List<LegendItem> aibSpotItems = new ArrayList<>();
                List<LegendItem> stations = new ArrayList<>();
                List<LegendItem> pointOfInterest = new ArrayList<>();
                aibSpotItems.add(new LegendItem(R.string.free, R.drawable.white_arrow, true, true));
                aibSpotItems.add(new LegendItem(R.string.plus, R.drawable.green_arrow, true, true));
                aibSpotItems.add(new LegendItem(R.string.pro, R.drawable.yellow_arrow, true, true));
                aibSpotItems.add(new LegendItem(R.string.pro, R.drawable.arrow_aib, true, true));
                stations.add(new LegendItem(R.string.late_station, R.drawable.gray_arrow, true, true));
                stations.add(new LegendItem(R.string.down_station, R.drawable.down, true, false));
                pointOfInterest.add(new LegendItem(R.string.wind_direction_unavailable, R.drawable.white_null, true, false));

                if (mSettings.isNowcastSpots()) {
                    pointOfInterest.add(new LegendItem(R.string.nowcast_spot, R.drawable.blue_arrow_nowcast, true, true));
                } else {
                    pointOfInterest.add(new LegendItem(R.string.point_of_interest, R.drawable.poi, true, false));
                }

                legends.add(new AibLegendPage(aibSpotItems));
                legends.add(new NoTitleLegendPage(stations));
                legends.add(new NoTitleLegendPage(pointOfInterest));
                if (mode == 13) {
                    legends.add(new BitmapLegendPage(getForecastLegendBitmap()));
                }
            } else {
                if (mSettings.isNowcastSpots()) {
                    legends.add(new SingleItemLegendPage(new LegendItem(R.string.nowcast_spot, R.drawable.blue_arrow_nowcast, true, true)));
                }
            }

            if (mSettings.isRadar()) {
                // getForecastLegendBitmap takes its parameter only from preferences, so this write
                // has to come before that call. The value stays stored afterwards. With both radar
                // and SST set, 3 is what remains.
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt("forecast_map_parameter", 4).commit();
                legends.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
            if (mSettings.isSst()) {
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt("forecast_map_parameter", 3).commit();
                legends.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
        }
        return legends;
    }

    /**
     * Lookup order is memory cache, then the file at savePath, then a background download. When a
     * download is started, this returns null and the handler refreshes the legend once the file
     * exists.
     */
    private Bitmap getForecastLegendBitmap() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        int parameter = sharedPreferences.getInt("forecast_map_parameter", 0);
        String unitSpeed = sharedPreferences.getString("wind_speed_unit", "kph");
        String unitTemp = sharedPreferences.getString("temperature_unit", "C");
        String legendFileName = "";


        switch (parameter) {
            case 0:
                legendFileName = getString(R.string.wind_low);
                break;
            case 1:
                legendFileName = getString(R.string.air_temp);
                break;
            case 2:
                legendFileName = getString(R.string.pressure);
                break;
            case 3:
                legendFileName = getString(R.string.sst_low);
                break;
            case 4:
                legendFileName = getString(R.string.radar_reflect);
                break;
        }

        // The mode overrides the stored parameter. Mode 11 checks wind first, then pressure, then
        // temperature. A parameter outside 0 to 4 with no override leaves the file name empty.
        if (mode == 2 || mode == 12) {
            legendFileName = getString(R.string.wind_low);
        } else if (mode == 9) {
            legendFileName = "pressure";
        } else if (mode == 8) {
            legendFileName = "air-temp";
        } else if (mode == 11 && mSettings != null && mSettings.isWindforecast()) {
            legendFileName = getString(R.string.wind_low);
        } else if (mode == 11 && mSettings != null && mSettings.isPressureforecast()) {
            legendFileName = "pressure";
        } else if (mode == 11 && mSettings != null && mSettings.isTempforecast()) {
            legendFileName = "air-temp";
        }

        String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        // The path is keyed by legend, orientation, speed unit and temperature unit, so each
        // combination is cached separately. The callback uses this same path to load the
        // downloaded file.
        final String savePath = CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + "legend" + "/" + legendFileName + "/" + orientation + "/" + unitSpeed.toLowerCase() + "/" + unitTemp.toLowerCase() + ".png";


        Bitmap bitmap = null;
        if (imageManagerInitializated)
            bitmap = imageManager.getBitmapFromCache(savePath);
        if (bitmap != null) {
            return bitmap;
        }

        bitmap = new BitmapDrawable(getResources(), savePath).getBitmap();
        if (bitmap != null) {
            return bitmap;
        }

        try {
            // Font size is 20 above density 1.5, else 16. The requested width is the screen width
            // minus 20 px and the height is fixed at 50; for example, a 1080 px wide screen
            // requests 1060 x 50.
            int fontSize = getResources().getDisplayMetrics().density > 1.5 ? 20 : 16;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;


            String requestString = String.format(Locale.US, "https://api.legend-service.example/wxengine/rest/map/getLegend?legend=%s&width=%d&height=%d&units_wind=%s&color_bg=transparent&color_font=ffffff&font_size=%d&image_format=png&wf_token=%s", legendFileName, width - 20, 50, unitSpeed, fontSize, RequestManager.getInstance(getActivity()).getUser().getToken());
            if (legendFileName.equals(getString(R.string.radar_reflect))) {
                requestString = "https://cdn.legend-assets.example/assets/radar/radar-legend-320-transparent%402x.png";
            }


            new DownloadLegend(getActivity(), legendFileName, orientation, requestString, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Boolean m = msg.getData().getBoolean("message");
                    // The download can finish after the fragment is detached, and getResources()
                    // needs it attached. getBoolean returns false when "message" is absent.
                    if (isAdded() && m) {
                        cacheBitmapAndRefreshLegend(savePath);
                    }
                }
            }).start();

        } catch (Exception e) {
            // This also covers getActivity() returning null when detached. It only logs, and the
            // method then returns null.
            Log.e("UniversalMapFragment", "Something went null when loading the legend");
        }

        return null;

    }


    /**
     * Retries every second until the feature list is stored, stopping once getActivity() is null.
     * A member-level mismatch on "41" shows the first text and ends the loop. A mismatch on "11"
     * shows the second text only if "41" did not match first. If neither matches, the upgrade
     * layout is hidden.
     */
    private void checkFeatures() {


        Gson gson = new Gson();
        if (getActivity() != null) {
            String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("featuresArrayList", null);
            if (json != null) {
                ArrayList<Features> featuresArrayList = gson.fromJson(json, new TypeToken<ArrayList<Features>>() {
                }.getType());
                ArrayList<Features> memberLevels = new ArrayList<>();
                boolean moreInfo = false;
                User user = RequestManager.getInstance(getActivity()).getUser();
                upsellButtonShouldBeVisible = false;
                for (int i = 0; i < featuresArrayList.size(); i++) {

                    Features feature = featuresArrayList.get(i);


                    if (feature.getId().equals("41")) {
                        if (feature.getMemberLevels() != null && !feature.getMemberLevels().isEmpty()) {
                            // A null member level never triggers an upsell here.
                            if (user.getMemberLevel() != null && !feature.getMemberLevels().contains(user.getMemberLevel())) {
                                moreInfo = false;
                                showUpsellButton("Get Pro & Plus Stations!");
                                upsellButtonShouldBeVisible = true;
                                break;
                            }
                        }
                    }

                    if (feature.getId().equals("11")) {
                        if (feature.getMemberLevels() != null && user.getMemberLevel() != null && !feature.getMemberLevels().isEmpty()) {
                            if (!feature.getMemberLevels().contains(user.getMemberLevel())) {
                                moreInfo = true;
                            }
                        }
                    }

                }
                if (moreInfo) {
                    showUpsellButton("Get Pro Stations!");
                    upsellButtonShouldBeVisible = true;
                }


                if (!upsellButtonShouldBeVisible) {
                    upgradeLayout.setVisibility(View.GONE);
                }


            } else {
                // features are not stored yet, try again later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        checkFeatures();
                    }
                }, 1000);
            }
        }
    }

    /**
     * The upsell layout follows the slider's visibility. Each call replaces the click listener,
     * which opens SignUpActivity.
     */
    private void showUpsellButton(String text) {

        if (sliderWrapperLayout.getVisibility() == View.VISIBLE) {
            showUpsellButtonWithSlider(true);
        } else {
            showUpsellButtonWithSlider(false);
        }

        upgradeButtonText.setText(text);
        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().startActivity(new Intent(requireActivity(), SignUpActivity.class));
            }
        });
    }


}
