package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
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
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.widgets.DownloadLegend;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    public static final String MODE_KEY = "mode_key";
    public static final String MAP_SETTINGS = "map_settings";
    /**
     * Mode values are compared with the static mode field; MODE_CUSTOM additionally depends on
     * which layers mSettings enables.
     */
    public static final int MODE_OBSERVATION = 0;
    public static final int MODE_ONSITE_REPORTS = 1;
    public static final int MODE_FORECAST = 2;
    public static final int MODE_FAVORITES = 3;
    public static final int MODE_NOWCAST = 4;
    public static final int MODE_RADAR = 5;
    public static final int MODE_SATELLITE = 6;
    public static final int MODE_SEA_SURFACE = 7;
    private static final String HIDE_ARROWS = "true";
    public static final int MODE_FORECAST_TEMP = 8;
    public static final int MODE_FORECAST_PRESSURE = 9;
    public static final int MODE_NAUTICAL = 10;
    public static final int MODE_CUSTOM = 11;
    public static final int MODE_WIND_FLOW = 12;
    public static final int MODE_LIVE_WIND = 13;
    public static final String LAST_LATITUDE = "last_lat";
    public static final String LAST_LONGITUDE = "last_lon";
    public static final String LAST_ZOOM = "last_zoom";

    private static final String DEFAULT_MODEL = "Quicklook";
    private static final int REQUEST_CODE_PERMISSION = 10;
    public static final int VIEW_SPOT_REQUEST = 555;
    private static final int ADD_REPORT_REQUEST = 333;
    private static final int ADD_SETTINGS_REQUEST = 444;
    private static final String BUNDLE_LAST_SELECTED_SPOT = "selectedSpot";
    /**
     * Format arguments in order: one string, three integers, then the key string.
     */
    public static final String RADAR_URL = "https://tiles.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s";
    /**
     * Format arguments in order: x, y, zoom, then the date string.
     */
    public static final String SATELLITE_URL = "https://maps.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s";
    public static final String SST_URL = "https://maps.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256";
    public static final String OVERLAY_STRING = "forecast_map_overlay_opacity";
    public static final String PARAMETERS_STRING = "forecast_map_parameter";
    private static final String LAST_BEARING = "last_bearing";
    private static final String LAST_TILT = "last_tilt";
    /**
     * ArcGIS MapServer tile paths are level, row, column, so the integers go as zoom, y, x rather
     * than x, y.
     */
    private static final String NAUTICAL_URL = "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d";
    private static final String COLOR_AXES_BLACK = "0x000000";
    private static final String COLOR_AXES = "0x00c1c1c1";
    private static final String COLOR_BG = "0xfffff";
    private static final String SCALE_THUMBNAIL = "0.100000";
    private static final float GRAPH_HEIGHT = 700.0F;
    private static final float GRAPH_WIDTH = 800.0F;
    private static final float GRAPH_WIDTH_LANDSC = 1200;

    private AdManagerAdView mBannerView;
    private String mActionbarText;
    private String mSaveMapText;
    /**
     * Static: every instance of the fragment shares this date label and the seek bar below.
     */
    private static TextView mDateTextView;
    private EditText mSaveMapViewTxt;
    private AlertDialog mSaveMapDialog;
    private RelativeLayout mSaveMapLayout;
    private AlertDialog mInfoLoadedDialog;
    private EditText mSearchView;
    private AlertDialog mSearchDialog;
    public String searchText = "";
    public boolean locationPermissionChecked = false;
    private boolean isAutorefreshing;
    private boolean isCleared;
    private boolean updateForecastInfo;
    private LinearLayout mapButtonsWrapper;
    private boolean skipMap = false;
    private boolean isInfoLoadedDialog;
    private boolean isOutside;
    private Request lastRequest;
    private final List<Marker> markerList = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    /**
     * Static, so the current mode is shared by every instance of this fragment and outlives any
     * single one within the process.
     */
    private static int mode;
    /**
     * -1 means no earlier mode has been recorded.
     */
    private static int sPreviousMode = -1;
    private boolean imageManagerInitializated = false;
    private ImageManager imageManager;
    private ISaveMapDialogListener mSaveMapListener;
    private boolean isSaveMapDialog;
    private boolean isSearchDialog;
    public static String sstDate = "";
    private boolean shouldLoadData = false;
    private List<Spot> spotList = new ArrayList<>();
    private Spot forecastSpot;
    public static Date currentDateValue;
    private Date cacheDate;
    private ProgressBar infoProgress;
    public static ArrayList<String> dateStrings;
    public static ArrayList<Date> dateValues;
    private Handler handler = new Handler();
    private int delay = 30000;
    private long refreshAdTimeStamp;
    private boolean shouldCenter;
    private boolean isNotMoved;
    private Handler radarHandler = new Handler();
    TileOverlay[] radarOverlayArray;
    private static SeekBar mSeekBar;
    private boolean isLoading;
    private Bitmap mGroundOverlayBitmap;
    private LocationManager mlocManager;
    private Location mLocation;
    public static boolean sSettingsChanged;
    public static boolean sLoadNewSettings;
    private SharedPreferences mPreferences;
    public static boolean refreshAds = true;
    public MapSettingsControl mSettings;
    public static boolean sLoadSavedMap;
    public static SavedMap sSavedMap;
    public static String activeProfileName;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    public float searchLat;
    public float searchLong;
    public boolean fromSearch = false;
    private GroundOverlay groundOverlay;
    private View markerView;
    private List<Profile> mProfiles;
    private LayoutInflater mInflater;
    public ArrayList<String> chartsArrayList;
    public ArrayList<String> sstArrayList;
    private ArrayList<String> adsArrayList;
    private CustomAnimationView customAnimationView;
    private WebView mAdsView;
    private ProfileDialog mChangeProfile;
    private ProfileDialog mCreateProfile;
    private Set<String> mapButtons;
    private DownloadFiles downloadFiles;
    private UpdateMarkersTask updateMarkersTask;
    private MapScrolledTask task;
    private UpdateOnsiteTask updateOnsiteTask;
    private AsyncTask fileDownloadTask;
    private String map_overlay;
    private Boolean upsellButtonShouldBeVisible;
    private DownloadLegend downloadLegend;
    public ArrayList<Models> forecastModels;
    private LegendAdapter legendAdapter;
    private CustomTileProvider customTileProviderSst;
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    private AsyncTask modelDataByLatLonReuest;
    private List<String> modelNames;
    private List<String> modelIds;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    private String activeModelTimeStep;
    private String selectedModelName;
    private String selectedModelId;
    private GetForecastMapTask getFMTask;
    private Intent autoRefreshIntent;
    private View blockerView;
    private ClusterManager<OnsiteReportGet> clusterManager;
    ProfilesBottomSheetFragment profilesBottomSheetFragment;
    ForecastModelBottomSheetFragment forecastModelBottomSheet;
    MapModeBottomSheetFragment mapBottomSheet;
    MapCustomizeFragment mapCustomizeBottomSheetFragment;
    MapTypeBottomSheetFragment mapTypeBottomSheet;
    FlowVizOverlayView overlayFlowView;
    private View modelLayout;
    private View radarTopLayout;
    private ConstraintLayout sliderWrapperLayout;
    private TextView date;
    private TextView forecastDateSublabel;
    private View radarBottomLayout;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private MapWrapperLayout mapWrapperLayout;
    private CameraPosition oldPosition;
    private double oldPositionZoom;
    private ViewGroup infoWindow;
    private LinearLayout layout;
    private Button moreBtn;
    private OnInfoWindowElemTouchListener moreBtnListener;
    private Button saveSpotBtn;
    private OnInfoWindowElemTouchListener saveSpotBtnListener;
    private TextView info;
    private TextView title;
    private TextView mainTitle;
    private TextView windSpeed;
    private TextView modelTimestamp;
    private TextView mapModelText;
    private LinearLayout mapModelTextLayout;
    private TextView mapTypeText;
    ConstraintLayout mapTypeButton;
    private RelativeLayout contentLayout;
    private RelativeLayout rlLegend;
    private TabLayout tabLayout;
    private View emptyFavoritesView;
    private View settingsBottomMargin;
    private View zoomBottomMargin;
    private LinearLayout zoomButtonsWrapper;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton mapSettingsButton;
    private ImageButton refreshButton;
    private ImageButton playPauseButton;
    private ImageButton btnBack;
    private ImageButton btnForward;
    private Button btnTime;
    private ImageView stepAheadButton;
    private ImageView stepBackButton;
    private Button upgradeButton;
    private TextView upgradeButtonText;
    private ConstraintLayout upgradeLayout;
    private ArrayList<ImageButton> mapImageButtons;
    private ArrayList<ImageButton> pinnedButtons;
    private ImageButton onsiteButton;
    private ImageButton favoritesButton;
    private View favoritesDivider;
    private RelativeLayout favoritesWrapper;
    private ImageButton flowMapButton;
    private View flowMapDivider;
    private RelativeLayout flowMapWrapper;
    private ImageButton liveWindButton;
    private View liveWindDivider;
    private RelativeLayout liveWindWrapper;
    private ImageButton nauticalButton;
    private View nauticalDivider;
    private RelativeLayout nauticalWrapper;
    private ImageButton nowcastButton;
    private View nowcastDivider;
    private RelativeLayout nowcastWrapper;
    private ImageButton pressureForecastButton;
    private View pressureForecastDivider;
    private RelativeLayout pressureForecastWrapper;
    private ImageButton radarButton;
    private View radarDivider;
    private RelativeLayout radarWrapper;
    private ImageButton satButton;
    private View satDivider;
    private RelativeLayout satWrapper;
    private ImageButton sstButton;
    private View sstDivider;
    private RelativeLayout sstWrapper;
    private ImageButton tempForecastButton;
    private View tempForecastDivider;
    private RelativeLayout tempForecastWrapper;
    private ImageButton windButton;
    private View windDivider;
    private RelativeLayout windWrapper;
    private ImageButton windForecastButton;
    private View windForecastDivider;
    private RelativeLayout windForecastWrapper;

    /**
     * The flow overlay is cleared as soon as the camera starts moving, so it is not shown at a
     * stale position during the move.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            overlayFlowView.clear();
        }
    };

    private GoogleMap.OnCameraIdleListener cameraChangeListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            setSpotPreviewVisible(false);
            CameraPosition cameraPosition = mMap.getCameraPosition();
            // The map reports this default position before it has been placed
            if (Double.compare(cameraPosition.target.latitude, 0.0) == 0
                    && Double.compare(cameraPosition.target.longitude, 0.0) == 0
                    && Float.compare(cameraPosition.tilt, 0.0F) == 0
                    && Float.compare(cameraPosition.bearing, 0.0F) == 0
                    && Float.compare(cameraPosition.zoom, 2.0F) == 0)
                return;
            // A cleared flag swallows exactly one idle event and re-arms itself, so whoever clears
            // it skips one reload after a programmatic camera move and no more.
            if (!updateOnScroll) {
                updateOnScroll = true;
                return;
            }
            // && binds tighter than ||, so this reads as onsite mode, or custom mode with onsite
            // reports enabled; mSettings is checked for null only in the custom branch.
            if (mode == MODE_ONSITE_REPORTS || mode == MODE_CUSTOM && mSettings != null && mSettings.isOnsiteReports())
                clusterManager.onCameraChange(cameraPosition);

            // Cached radar and sea surface tiles are no longer valid after a move
            Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    "osmdroid/tiles/RADAR"));
            Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    "osmdroid/tiles/SST"));

            // Favorites mode keeps any in-flight request and scroll task and skips the progress
            // and radar handling, but still reaches the scroll task below.
            if (mode != MODE_FAVORITES) {
                // Cancel the previous load before a new one starts, so results for an old viewport
                // are not applied after the move.
                if (lastRequest != null) {
                    lastRequest.cancel(true);
                    lastRequest = null;
                }
                if (task != null) {
                    // cancel(true) also interrupts the task's thread if it is already running.
                    task.cancel(true);
                    task = null;
                }
                if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())
                    showProgressBar();

                if (!mSettings.isRadar() && mode != MODE_SATELLITE) {
                    // Camera callbacks already run on the main thread, so posting defers hiding
                    // the spinner until this callback has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Log.d("onMapMoved", "mapMoved");
                    // With no animation loaded and none loading there is nothing to tear down; the
                    // user is only told when the device is offline.
                    if (!customAnimationView.isAnimationLoaded() && !isLoading) {
                        if (getActivity() != null && !Util.isNetworkConnected(getActivity()))
                            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    } else {
                        customAnimationView.pauseAnimation();
                        customAnimationView.clearAnimationFrameMemory();
                        customAnimationView.setVisibility(View.GONE);
                        playPauseButton.setImageResource(R.drawable.play_arrow_2);
                        customAnimationView.pauseAnimation();
                        // Drops any queued radar messages with what 0 so a pending frame does not
                        // run after the overlays are removed.
                        radarHandler.removeMessages(0);
                        // Every radar frame overlay is removed from the map; the array itself is
                        // left as is.
                        if (radarOverlayArray != null) {
                            for (int i = 0; i < radarOverlayArray.length; i++)
                                radarOverlayArray[i].remove();
                        }
                        isNotMoved = false;
                        isLoading = false;
                        stopRadarSst();
                        setRadarControlsVisible(true);
                        // Secondary progress and position are both put at 24, and the date label
                        // is set from currentDateValue to match.
                        mSeekBar.setSecondaryProgress(24);
                        mSeekBar.setProgress(24);
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                        // This branch runs for radar or satellite; only the non-radar case redraws
                        // its tiles here.
                        if (!mSettings.isRadar())
                            setRadarSstTile();
                    }
                }
            }
            // A fresh scroll task is started on every idle that gets this far, including favorites
            // mode. Any earlier one was cancelled above except in favorites mode.
            task = new MapScrolledTask();
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mapScrolled");
            // Forecast and live wind maps restart at the first time step for the new viewport.
            if (isForecastMode() || mode == MODE_LIVE_WIND) {
                mSeekBar.setProgress(0);
                forceFMRefresh();
            }
        }
    };

    private List<LegendPage> legendPages = new ArrayList<>();
    private boolean mSpotOnsiteAnimationLoaded = true;
    private boolean mTileOvelayLoaded = true;
    /**
     * Any message triggers a refresh. The flag is set before refreshLastSearch so that path can
     * tell an automatic refresh from a user one.
     */
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            isAutorefreshing = true;
            refreshLastSearch();
        }
    };
    /**
     * Starts armed so the first real camera idle triggers a reload.
     */
    private boolean updateOnScroll = true;

    private SpotSetRequest.IOnSpotSetRequestListener nowcastLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            // Bail out once detached, because the code below needs getActivity() to be non-null.
            if (!isAdded() || getActivity() == null)
                return;
            // The progress bar is hidden only when the tile overlay has also finished; this
            // listener marks the spot side as done either way.
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing to refresh when no spot preview is open or the load returned no
                    // list.
                    if (lastSelectedMarker == null || lastSelectedSpot == null || spots == null)
                        return;
                    // Refresh the open preview with the newly loaded data of the selected spot
                    Iterator<Spot> iterator = spots.iterator();
                    while (iterator.hasNext()) {
                        Spot spot = iterator.next();
                        // Only the first spot with the selected id refills the preview; later
                        // matches are ignored.
                        if (getActivity() != null && spot.getSpotId() == lastSelectedSpot.getSpotId()) {
                            new SpotAdapter(getActivity(), R.layout.spot_list_item, spot).fillView(markerView);
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onInfoLoaded(double[] values) {
        }

        @Override
        public void onSpotLoadFailed() {
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }
    };
}
