package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.tabs.TabLayout;
import com.braravio.library.data.Models;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.support.SwipeDismissTouchListener;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Map screen that switches between numbered modes chosen by the buttons below. It shows a radar,
 * animation or forecast timeline on a shared slider, plus a preview of the selected spot.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private boolean isNotMoved = false;

    private Handler radarHandler = new Handler();

    private LegendAdapter legendAdapter;
    private LayoutInflater mInflater;
    private List<LegendPage> legendPages = new ArrayList<>();
    private ProgressBar infoProgress;
    private boolean isLoading;

    /**
     * Static view references. Each onCreateView rebinds them to the newest view.
     */
    private static TextView mDateTextView;
    private ImageView stepBackButton;
    private ImageView stepAheadButton;
    private static SeekBar mSeekBar;
    private ImageButton playPauseButton;
    private View blockerView;

    private View radarBottomLayout, radarTopLayout;

    /**
     * When sLoadSavedMap is set, sSavedMap's position replaces the last-position prefs on view
     * creation. sLoadNewSettings forces initSettings.
     */
    public static boolean sLoadSavedMap = false;
    public static boolean sLoadNewSettings = false;
    public static SavedMap sSavedMap;

    /**
     * Static, so all instances share it. It is read from observation_map_mode on view creation.
     */
    private static int mode;

    private WebView mAdsView;
    private RelativeLayout mSaveMapLayout;
    private EditText mSearchView, mSaveMapViewTxt;
    private String mActionbarText, mSaveMapText;
    private boolean isInfoLoadedDialog, isSearchDialog, isSaveMapDialog, isOutside;
    private LocationManager mlocManager;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    private View markerView;

    MapModeBottomSheetFragment mapBottomSheet;
    MapTypeBottomSheetFragment mapTypeBottomSheet;
    ForecastModelBottomSheetFragment forecastModelBottomSheet;
    ProfilesBottomSheetFragment profilesBottomSheetFragment;
    MapCustomizeFragment mapCustomizeBottomSheetFragment;

    private ImageManager imageManager;

    private CustomAnimationView customAnimationView;

    private AdManagerAdView mBannerView;

    private LinearLayout mapButtonsWrapper, zoomButtonsWrapper;

    private TextView mapTypeText, mapModelText;

    /**
     * One overlay per radar frame. The slider index picks the visible one.
     */
    TileOverlay[] radarOverlayArray;

    private LinearLayout layout;

    public MapSettingsControl mSettings;

    private String map_overlay;

    ConstraintLayout mapTypeButton;
    private ImageButton mapSettingsButton;

    private ImageButton flowMapButton;
    private RelativeLayout flowMapWrapper;
    private View flowMapDivider;

    private ImageButton liveWindButton;
    private RelativeLayout liveWindWrapper;
    private View liveWindDivider;

    private ImageButton windButton;
    private RelativeLayout windWrapper;
    private View windDivider;

    private ImageButton nowcastButton;
    private RelativeLayout nowcastWrapper;
    private View nowcastDivider;

    private ImageButton radarButton;
    private RelativeLayout radarWrapper;
    private View radarDivider;

    private ImageButton satButton;
    private RelativeLayout satWrapper;
    private View satDivider;

    private ImageButton sstButton;
    private RelativeLayout sstWrapper;
    private View sstDivider;

    private ImageButton favoritesButton;
    private RelativeLayout favoritesWrapper;
    private View favoritesDivider;

    private ImageButton nauticalButton;
    private RelativeLayout nauticalWrapper;
    private View nauticalDivider;

    private ImageButton windForecastButton;
    private RelativeLayout windForecastWrapper;
    private View windForecastDivider;

    private ImageButton tempForecastButton;
    private RelativeLayout tempForecastWrapper;
    private View tempForecastDivider;

    private ImageButton pressureForecastButton;
    private RelativeLayout pressureForecastWrapper;
    private View pressureForecastDivider;

    private LinearLayout mapModelTextLayout;

    private RelativeLayout rlLegend;
    private TabLayout tabLayout;
    private ConstraintLayout upgradeLayout;
    private TextView upgradeButtonText;

    private Intent autoRefreshIntent;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it. The Messenger built
     * from it below delivers AutoUpdateService messages here.
     */
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            isAutorefreshing = true; // for knowing we are autorefreshing
            refreshLastSearch();
        }
    };

    private SupportMapFragment mapFragment;

    private View zoomBottomMargin;
    private View settingsBottomMargin;

    private MapWrapperLayout mapWrapperLayout;

    private ImageButton zoomInButton, zoomOutButton;

    private GoogleMap mMap;

    private List<String> modelIds, modelNames, validModelTimeSteps, validModelTimeStepLabels, validModelMetaLabels;
    private TextView forecastDateSublabel;
    private String selectedModelName, selectedModelId, activeModelTimeStep;

    public ArrayList<Models> forecastModels;

    private ConstraintLayout sliderWrapperLayout;

    public static Date currentDateValue;

    private View emptyFavoritesView;

    /**
     * Indexed by slider position. Static, so they survive view and fragment re-creation.
     */
    public static ArrayList<String> dateStrings;
    public static ArrayList<java.util.Date> dateValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;

        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mode = sharedPref.getInt("observation_map_mode", 0);

        // A stored mode 7 is not restored on startup and falls back to 0. Mode 7 is the sign-in
        // gated mode the SST button selects, and 0 is the wind button's mode.
        if (mode == 7)
            mode = 0;

        View v = inflater.inflate(R.layout.observation_fragment, container, false);

        actionBarHolder.headerLogo.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);

        mSearchView = (EditText) inflater.inflate(R.layout.search_dialog, null);
        mSaveMapLayout = (RelativeLayout) inflater.inflate(R.layout.save_map_dialog, null);
        mSaveMapViewTxt = (EditText) mSaveMapLayout.findViewById(R.id.save_map_txt);

        if (savedInstanceState != null) {
            isInfoLoadedDialog = savedInstanceState.getBoolean("isInfoLoadedDialog");
            isSearchDialog = savedInstanceState.getBoolean("isSearchDialog");

            if (isSearchDialog)
                mActionbarText = savedInstanceState.getString("mActionbarText");

            isSaveMapDialog = savedInstanceState.getBoolean("isSaveMapDialog");

            if (isSaveMapDialog)
                mSaveMapText = savedInstanceState.getString("mSaveMapViewTxt");

            isOutside = savedInstanceState.getBoolean("isOutside", false);

            mSettings = (MapSettingsControl) savedInstanceState.getSerializable("mSettings");
        }

        // Fullscreen is applied in portrait only.
        if (!Util.isLandscape(getActivity()))
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Radar tiles cached on disk are deleted every time the view is created.
        Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR"));

        map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");

        /* Service for map update */
        autoRefreshIntent = new Intent(getActivity(), AutoUpdateService.class);
        // The service replies through this Messenger to autoRefreshHandler, which triggers
        // refreshLastSearch.
        autoRefreshIntent.putExtra("com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", new Messenger(autoRefreshHandler));

        emptyFavoritesView = v.findViewById(R.id.emptyListView);

        fixBackgroundRepeat(emptyFavoritesView);

        customAnimationView = (CustomAnimationView) v.findViewById(R.id.anim_view);

        customAnimationView.setImageManager(imageManager);

        customAnimationView.setVisibility(View.GONE);

        // The saved map's position is written into the last-position prefs before they are read
        // below, so the new map camera opens on the saved map. SharedPreferences has no double
        // type, so lat and lon are cast to float.
        if (sLoadSavedMap) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            e.putFloat("last_lat", (float) sSavedMap.getLat());
            e.putFloat("last_lon", (float) sSavedMap.getLon());
            e.putFloat("last_zoom", sSavedMap.getZoom());
            e.commit();
        }

        // With no stored position every value defaults to 0, so a first launch opens at lat 0, lon
        // 0, zoom 0, no tilt or bearing.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        LatLng latLng = new LatLng(sp.getFloat("last_lat", 0), sp.getFloat("last_lon", 0));
        GoogleMapOptions options = new GoogleMapOptions();
        options.camera(new CameraPosition(latLng, sp.getFloat("last_zoom", 0), sp.getFloat("last_tilt", 0), sp.getFloat("last_bearing", 0)));
        String map_type_pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");

        Log.d("map_type", "" + map_type_pref);

        // A preference matching none of these keeps the options' default map type.
        if (map_type_pref.equalsIgnoreCase(getString(R.string.settings_map_type_satellite))) {
            options.mapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (map_type_pref.equalsIgnoreCase(getString(R.string.settings_map_type_map))) {
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (map_type_pref.equalsIgnoreCase(getString(R.string.settings_map_type_terrain))) {
            options.mapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        mapFragment = SupportMapFragment.newInstance(options);
        Log.d("", "MultiFlipperMap in Universal  mapView = v.findViewById(R.id.MultiFlipperMap);");

        v.findViewById(R.id.MultiFlipperMap);

        // Any map fragment already in the container is removed before the new one is added, so
        // re-creating the view does not stack two maps.
        Fragment prev = getFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (prev != null) {
            ft.remove(prev);
        }

        Log.d("", "MultiFlipperMap in Universal  ft.add(R.id.MultiFlipperMap, mapFragment)");

        ft.add(R.id.MultiFlipperMap, mapFragment).commit();
        // The map arrives later through onMapReady. mMap is not set by this call.
        mapFragment.getMapAsync(this);
        updateMapType();
        /*
         * Check Google Play Services availability
         */
        if (mMap == null) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

            if (status != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 100);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(getActivity(), "You should install or update Google Play Services to use this app.", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                });
                dialog.show();
            }
        }

        // Settings are rebuilt when a reload is forced or when none came back from the saved
        // state.
        if (sLoadNewSettings || mSettings == null) {
            initSettings(getMode());
        }

        layout = (LinearLayout) v.findViewById(R.id.linearLayout);

        mBannerView = (AdManagerAdView) v.findViewById(R.id.Advertisement);
        mAdsView = (WebView) v.findViewById(R.id.PartnerAds);

        // Any show_ads value other than "1" hides the ad layout. INVISIBLE keeps the space it
        // takes in the layout.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1")) {
            layout.setVisibility(View.INVISIBLE);
        } else {
            layout.setVisibility(View.VISIBLE);
            mAdsView.setVisibility(View.VISIBLE);

            requestBanner();
        }

        mapWrapperLayout = (MapWrapperLayout) v.findViewById(R.id.map_relative_layout);

        mapTypeButton = (ConstraintLayout) v.findViewById(R.id.map_type_button);
        mapTypeButton.setOnClickListener(view -> {
            loadMapOptionsSheet();
        });

        mapSettingsButton = (ImageButton) v.findViewById(R.id.map_settings_button);
        mapSettingsButton.setOnClickListener(view -> loadMapSettings());

        infoProgress = (ProgressBar) v.findViewById(R.id.DetailSpinningWheel);
        infoProgress.setVisibility(View.GONE);

        zoomInButton = (ImageButton) v.findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(view -> mMap.animateCamera(CameraUpdateFactory.zoomIn()));

        zoomOutButton = (ImageButton) v.findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(view -> mMap.animateCamera(CameraUpdateFactory.zoomOut()));

        flowMapButton = (ImageButton) v.findViewById(R.id.flow_map_button);
        // The layout id is overwritten with the mode number, so the id matches the value passed to
        // changeButtonColorOnTap and setMode. After this the button can no longer be found by its
        // R.id.
        flowMapButton.setId(12);
        flowMapButton.setOnClickListener(view -> {
            changeButtonColorOnTap(12);
            setMode(12);
        });

        flowMapWrapper = (RelativeLayout) v.findViewById(R.id.flow_map_wrapper);
        flowMapDivider = v.findViewById(R.id.flow_map_divider);

        windForecastButton = (ImageButton) v.findViewById(R.id.wind_forecast_button);
        windForecastButton.setId(2);
        windForecastButton.setOnClickListener(view -> {
            changeButtonColorOnTap(2);
            setMode(2);
        });

        windForecastWrapper = (RelativeLayout) v.findViewById(R.id.wind_forecast_wrapper);
        windForecastDivider = v.findViewById(R.id.wind_forecast_divider);

        tempForecastButton = (ImageButton) v.findViewById(R.id.temp_forecast_button);
        tempForecastButton.setId(8);
        tempForecastButton.setOnClickListener(view -> {
            changeButtonColorOnTap(8);
            setMode(8);
        });

        tempForecastWrapper = (RelativeLayout) v.findViewById(R.id.temp_forecast_wrapper);
        tempForecastDivider = v.findViewById(R.id.temp_forecast_divider);

        pressureForecastButton = (ImageButton) v.findViewById(R.id.pressure_forecast_button);
        pressureForecastButton.setId(9);
        pressureForecastButton.setOnClickListener(view -> {
            changeButtonColorOnTap(9);
            setMode(9);
        });

        pressureForecastWrapper = (RelativeLayout) v.findViewById(R.id.pressure_forecast_wrapper);
        pressureForecastDivider = v.findViewById(R.id.pressure_forecast_divider);

        windButton = (ImageButton) v.findViewById(R.id.wind_button);
        windButton.setId(0);
        windButton.setOnClickListener(view -> {
            changeButtonColorOnTap(0);
            setMode(0);
        });

        windWrapper = (RelativeLayout) v.findViewById(R.id.wind_wrapper);
        windDivider = v.findViewById(R.id.wind_divider);

        liveWindButton = (ImageButton) v.findViewById(R.id.live_wind_button);
        liveWindButton.setId(13);
        liveWindButton.setOnClickListener(view -> {
            changeButtonColorOnTap(13);
            setMode(13);
        });

        liveWindWrapper = (RelativeLayout) v.findViewById(R.id.live_wind_wrapper);
        liveWindDivider = v.findViewById(R.id.live_wind_divider);
        nowcastWrapper = (RelativeLayout) v.findViewById(R.id.nowcast_wrapper);
        nowcastDivider = v.findViewById(R.id.nowcast_divider);

        nowcastButton = (ImageButton) v.findViewById(R.id.nowcast_button);
        nowcastButton.setId(4);
        nowcastButton.setOnClickListener(view -> {
            changeButtonColorOnTap(4);
            setMode(4);
        });

        radarButton = (ImageButton) v.findViewById(R.id.radar_button);
        radarButton.setId(5);
        radarButton.setOnClickListener(view -> {
            changeButtonColorOnTap(5);
            setMode(5);
        });

        radarWrapper = (RelativeLayout) v.findViewById(R.id.radar_wrapper);
        radarDivider = v.findViewById(R.id.radar_divider);

        satButton = (ImageButton) v.findViewById(R.id.satellite_button);
        satButton.setId(6);
        satButton.setOnClickListener(view -> {
            changeButtonColorOnTap(6);
            setMode(6);
        });

        satWrapper = (RelativeLayout) v.findViewById(R.id.satellite_wrapper);
        satDivider = v.findViewById(R.id.satellite_divider);

        sstButton = (ImageButton) v.findViewById(R.id.sst_button);
        sstButton.setId(7);
        // SST, favorites and nautical modes need a signed-in user. Otherwise a dialog offers to
        // open SettingsFragment. Taps after the fragment has lost its context are ignored.
        sstButton.setOnClickListener(view -> {
            if (getContext() != null) {
                if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.MembershipRequired);
                    builder.setMessage(R.string.NeedToBeSignedInAlerts);
                    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SettingsFragment settingsFragment = new SettingsFragment();
                            fragmentLoader.replaceFragment(settingsFragment);
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                } else {
                    changeButtonColorOnTap(7);
                    setMode(7);
                }
            }
        });

        sstWrapper = (RelativeLayout) v.findViewById(R.id.sst_wrapper);
        sstDivider = v.findViewById(R.id.sst_divider);

        favoritesButton = (ImageButton) v.findViewById(R.id.favorites_button);
        favoritesButton.setId(3);
        favoritesButton.setOnClickListener(view -> {
            if (getContext() != null) {
                if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.MembershipRequired);
                    builder.setMessage(R.string.NeedToBeSignedInAlerts);
                    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SettingsFragment settingsFragment = new SettingsFragment();
                            fragmentLoader.replaceFragment(settingsFragment);
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                } else {
                    changeButtonColorOnTap(3);
                    setMode(3);
                }
            }
        });

        favoritesWrapper = (RelativeLayout) v.findViewById(R.id.favorites_wrapper);
        favoritesDivider = v.findViewById(R.id.favorites_divider);

        nauticalButton = (ImageButton) v.findViewById(R.id.nautical_button);
        nauticalButton.setId(10);
        nauticalButton.setOnClickListener(view -> {
            if (getContext() != null) {
                if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.MembershipRequired);
                    builder.setMessage(R.string.NeedToBeSignedInAlerts);
                    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SettingsFragment settingsFragment = new SettingsFragment();
                            fragmentLoader.replaceFragment(settingsFragment);
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                } else {
                    changeButtonColorOnTap(10);
                    setMode(10);
                }
            }
        });

        nauticalWrapper = (RelativeLayout) v.findViewById(R.id.nautical_wrapper);
        nauticalDivider = v.findViewById(R.id.nautical_divider);

        zoomButtonsWrapper = (LinearLayout) v.findViewById(R.id.map_zoom_wrapper);
        mapButtonsWrapper = (LinearLayout) v.findViewById(R.id.map_type_buttons);

        zoomBottomMargin = v.findViewById(R.id.zoom_bottom_margin);
        settingsBottomMargin = v.findViewById(R.id.settings_bottom_margin);

        setUpMapButtons();

        mapTypeText = (TextView) v.findViewById(R.id.map_type_text);
        setMapTypeText(mode);
        mapTypeText.setOnClickListener(view -> {
            loadMapOptionsSheet();
        });

        mapModelText = (TextView) v.findViewById(R.id.map_model_text);
        mapModelTextLayout = (LinearLayout) v.findViewById(R.id.map_model_text_layout);
        // For forecast modes this opens the model picker. For mode 3 it opens profiles. Other
        // modes do nothing. profilesBottomSheetFragment is created at the end of this method,
        // before any click can arrive.
        mapModelText.setOnClickListener(view -> {
            if (isForecastMode()) {
                showForecastModels();
            } else if (mode == 3) {
                profilesBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
            }
        });

        modelNames = Collections.synchronizedList(new LinkedList<>());
        modelIds = Collections.synchronizedList(new LinkedList<>());
        validModelTimeSteps = Collections.synchronizedList(new LinkedList<>());
        validModelTimeStepLabels = Collections.synchronizedList(new LinkedList<>());
        validModelMetaLabels = Collections.synchronizedList(new LinkedList<>());

        selectedModelName = "";
        selectedModelId = "";
        activeModelTimeStep = "";
        forecastModels = new ArrayList<>();

        // In forecast mode with complete saved settings, the freshly made lists are replaced by
        // the settings' own lists.
        if (isForecastMode()) {
            if (mSettings != null && mSettings.getForecastIds() != null &&
                    mSettings.getForecastModel() != null &&
                    mSettings.getForecastModelObjects() != null) {
                modelIds = mSettings.getForecastIds();
                modelNames = mSettings.getForecastModel();
                forecastModels = mSettings.getForecastModelObjects();
            }
        }

        stepBackButton = v.findViewById(R.id.step_back_button);
        // mSeekBar, mDateTextView and forecastDateSublabel are assigned further down. Clicks can
        // only arrive after this method returns, so they are set by then.
        stepBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (validModelTimeStepLabels != null) {
                    int currentTimeStep = mSeekBar.getProgress();

                    if (currentTimeStep < validModelTimeStepLabels.size()) {
                        if (currentTimeStep < validModelTimeStepLabels.size()) {
                            // Labels are expected in the form "date (sublabel)". Splitting on "("
                            // puts the first part in the date label and the second, with ")"
                            // stripped, in the sublabel. For example, "Mon 3pm (in 6h)" gives "Mon
                            // 3pm " and "in 6h".
                            String step = validModelTimeStepLabels.get(currentTimeStep);
                            String[] components = step.split("\\(");
                            mDateTextView.setText(components[0]);
                            forecastDateSublabel.setText(components[1].replace(")", ""));
                        }

                        // The label shows the step at the current position, then the slider moves
                        // one step back. setTimeModel is then called with the new position.
                        if (mSeekBar.getProgress() == currentTimeStep) {
                            mSeekBar.setProgress(currentTimeStep - 1);
                            setTimeModel(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        stepAheadButton = v.findViewById(R.id.step_ahead_button);
        stepAheadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validModelTimeStepLabels != null) {
                    int currentTimeStep = mSeekBar.getProgress();

                    if (currentTimeStep < validModelTimeStepLabels.size()) {
                        if (currentTimeStep < validModelTimeStepLabels.size()) {
                            String step = validModelTimeStepLabels.get(currentTimeStep);
                            String[] components = step.split("\\(");
                            mDateTextView.setText(components[0]);
                            forecastDateSublabel.setText(components[1].replace(")", ""));
                        }

                        // Same as step back, but the slider moves one step ahead.
                        if (mSeekBar.getProgress() == currentTimeStep) {
                            mSeekBar.setProgress(currentTimeStep + 1);
                            setTimeModel(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        markerView = v.findViewById(R.id.view_spot);

        RelativeLayout handle = (RelativeLayout) v.findViewById(R.id.handle);

        // The handle can always be swiped, and a swipe hides the spot preview.
        handle.setOnTouchListener(new SwipeDismissTouchListener(handle, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                setSpotPreviewVisible(false);
            }
        }));

        RelativeLayout preview = (RelativeLayout) v.findViewById(R.id.cell_wrapper);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastSelectedSpot != null) {
                    Intent listIntent = new Intent(getActivity(), SpotDetailActivity.class);
                    listIntent.putExtra("key_spot_bundle", lastSelectedSpot);
                    listIntent.putExtra("KEY_PAGE", 0);
                    // The activity starts the detail screen, so the 555 result goes to the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(listIntent, 555);
                }
            }
        });

        upgradeLayout = (ConstraintLayout) v.findViewById(R.id.upsellStationLayout);
        upgradeLayout.setVisibility(View.GONE);

        // The spot preview is only refilled after recreation if this instance still holds a
        // selected spot.
        if (savedInstanceState != null) {
            if (lastSelectedSpot != null) {
                markerView.setVisibility(View.VISIBLE);
                SpotAdapter adapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
                adapter.fillView(markerView);
            }
        }

        // selectedModelName was just set to "", so this fallback always applies here.
        if (selectedModelName.equalsIgnoreCase("")) {
            selectedModelName = "Quicklook";
        }

        sliderWrapperLayout = (ConstraintLayout) v.findViewById(R.id.map_slider);

        blockerView = v.findViewById(R.id.blocker_view);
        blockerView.setFocusable(true);
        blockerView.setClickable(true);

        radarBottomLayout = v.findViewById(R.id.radarBottomLayout);
        radarTopLayout = v.findViewById(R.id.radarTopLayout);
        forecastDateSublabel = (TextView) v.findViewById(R.id.dateSublabel);

        // Failure to initialize Maps is only logged and view setup continues.
        if (isAdded() && getActivity() != null) {
            try {
                MapsInitializer.initialize(getActivity());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // currentDateValue is static, so a value from an earlier instance is kept and only a
        // missing one is fetched.
        if (currentDateValue == null) {
            currentDateValue = Utils.getCurrentRadarTimeValue();
        }

        playPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while playing or loading pauses. In radar mode a pending load is dropped
                // first. In other modes a tap during loading leaves the state unchanged, because
                // isLoading stays true.
                if (customAnimationView.isPlaying() || isLoading) {
                    if (isNotMoved) {
                        hideProgressBar();
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    if (isLoading && mSettings.isRadar()) {
                        isLoading = false;
                    }
                    if (!isLoading) {
                        customAnimationView.pauseAnimation();
                        // Pending radar frame messages are cleared so playback stops advancing.
                        radarHandler.removeMessages(0);
                        isNotMoved = false;
                        playPauseButton.setImageResource(R.drawable.play_arrow_2);
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                    }
                } else {
                    // Starting playback needs a network connection. Without one, the tap only
                    // shows a toast.
                    if (!Util.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    customAnimationView.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.pause_fill);
                    isNotMoved = true;

                    // If frames are already loaded, playback resumes in place. Otherwise frame
                    // memory is cleared, the slider is put at 24, and loading starts for the
                    // current camera.
                    if (customAnimationView.isAnimationLoaded()) {
                        customAnimationView.resumeAnimation();
                    } else {
                        customAnimationView.clearAnimationFrameMemory();
                        mSeekBar.setProgress(24);
                        mSeekBar.setSecondaryProgress(24);
                        onMapMoved(mMap.getCameraPosition());
                    }
                }
            }
        });

        mDateTextView = (TextView) v.findViewById(R.id.dateLabel);
        // The label shows "Loading..." only when nothing is playing and no radar time is known
        // yet.
        if (!customAnimationView.isPlaying() && currentDateValue != null) {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        } else if (!customAnimationView.isPlaying() && currentDateValue == null) {
            mDateTextView.setText("Loading...");
        } else {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }

        // These static lists are created once and shared by all instances.
        if (dateStrings == null) {
            dateStrings = new ArrayList<>();
        }

        if (dateValues == null) {
            dateValues = new ArrayList<>();
        }

        // mSeekBar is static and is rebound to this view each time it is created.
        mSeekBar = (SeekBar) v.findViewById(R.id.seek);

        mSeekBar.getThumb().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        mSeekBar.setProgress(0);
        mSeekBar.setThumbOffset(0);
        mSeekBar.setEnabled(true);
        mSeekBar.setClickable(true);
        mSeekBar.setFocusable(true);

        stepAheadButton.setEnabled(true);
        stepAheadButton.setClickable(true);
        stepAheadButton.setFocusable(true);

        stepBackButton.setEnabled(true);
        stepBackButton.setClickable(true);
        stepBackButton.setFocusable(true);

        mSeekBar.invalidate();

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int originalPos;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (mSettings.isRadar()) {
                        // Only the overlay at the slider index becomes opaque (transparency 0);
                        // all others go fully transparent (1), so one frame shows at a time.
                        // dateValues must hold an entry for every overlay index, or this lookup
                        // fails. A progress beyond the loaded overlays snaps the slider back to
                        // 24.
                        if (radarOverlayArray != null && radarOverlayArray.length > progress) {
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(progress)));

                            // show only the overlay for the selected frame
                            for (int i = 0; i < radarOverlayArray.length; i++) {
                                if (i == progress) {
                                    radarOverlayArray[i].setTransparency(0);
                                } else {
                                    radarOverlayArray[i].setTransparency(1);
                                }
                            }

                            radarHandler.removeMessages(0);
                            isNotMoved = false;
                            playPauseButton.setImageResource(R.drawable.play_arrow_2);
                            mSeekBar.setSecondaryProgress(progress);

                            isLoading = true;
                        } else {
                            seekBar.setProgress(24);
                        }
                    } else if (isForecastMode()) {
                        if (progress < validModelTimeStepLabels.size()) {
                            String step = validModelTimeStepLabels.get(progress);
                            String[] components = step.split("\\(");
                            mDateTextView.setText(components[0]);
                            forecastDateSublabel.setText(components[1].replace(")", ""));
                        }
                    } else if (customAnimationView != null && customAnimationView.isAnimationLoaded()) {
                        customAnimationView.skipToFrame(progress);
                        mDateTextView.setText(dateStrings.get(progress).toString());
                        currentDateValue = dateValues.get(progress);
                    } else {
                        seekBar.setProgress(originalPos);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Map gestures are off while the thumb is dragged, so the drag does not also pan
                // the map. They come back on release.
                mMap.getUiSettings().setAllGesturesEnabled(false);
                if (!isLoading) {
                    playPauseButton.setImageResource(R.drawable.play_arrow_2);
                }
                // The starting position is remembered so a drag with no loaded animation can be
                // snapped back to it.
                originalPos = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMap.getUiSettings().setAllGesturesEnabled(true);

                // In forecast mode the labels follow the drag live, but the model time is only
                // applied once, on release.
                if (isForecastMode()) {
                    setTimeModel(seekBar.getProgress());
                }
            }
        });

        rlLegend = (RelativeLayout) v.findViewById(R.id.rl_legend);
        legendPages = getLegendPages();

        ViewPager legendPager = (ViewPager) v.findViewById(R.id.pager_legend);
        legendAdapter = new LegendAdapter(legendPages);
        legendPager.setAdapter(legendAdapter);
        tabLayout = v.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(legendPager, true);

        lastSelectedMarker = null;

        upgradeButtonText = v.findViewById(R.id.upsellButtonText);

        upgradeButtonText.setPaintFlags(upgradeButtonText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        checkFeatures();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide keyboard at very beginning

        // On the thread pool executor this task runs in parallel with other AsyncTasks instead of
        // in the default serial queue.
        GetSSTDate getSSTDate = new GetSSTDate();
        getSSTDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        setupMapDelayed(1000);

        mapBottomSheet = new MapModeBottomSheetFragment();
        mapTypeBottomSheet = new MapTypeBottomSheetFragment();
        forecastModelBottomSheet = new ForecastModelBottomSheetFragment();
        profilesBottomSheetFragment = new ProfilesBottomSheetFragment();
        mapCustomizeBottomSheetFragment = new MapCustomizeFragment();

        return v;
    }
}
