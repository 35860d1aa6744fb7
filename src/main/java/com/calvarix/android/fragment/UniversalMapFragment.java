/*
 * Runs the main Google Maps screen. A numbered mode, shared statically, decides which layers are
 * drawn: station and nowcast spot markers, clustered onsite reports, radar or satellite frames
 * with a time slider, sea-surface and nautical tile layers, a forecast image laid over the visible
 * bounds, or a flow view fed by an area forecast. Mode changes end in refreshLastSearch, and
 * camera moves end in the camera-idle listener and MapScrolledTask. Both cancel what is still
 * pending and start request listeners or AsyncTasks, which later rebuild markers or overlays on
 * the main thread. The GoogleMap arrives through onMapReady, so setupMapDelayed polls until it
 * exists before setupMap wires the listeners and loads data. Several pieces of state are read by
 * more than one task: the static seek bar, date label and date lists, the MapSettingsControl, the
 * selected spot and marker, and the model time-step lists.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.braravio.library.WFHelper;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.braravio.library.data.ModelRuns;
import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.braravio.library.request.GetAvailableModelsRequest;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.CustomClusterItem;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.RadarDatesService;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.SingleItemLegendPage;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IAllSpotsListener;
import com.calvarix.android.interfaces.ILoadTile;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.RadarDates;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.support.SwipeDismissTouchListener;
import com.calvarix.android.widgets.DownloadLegend;
import com.calvarix.android.widgets.MapWrapperLayout;
import com.derektrauger.library.XYZUrlTileProvider;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.ImageManager;
import com.derektrauger.library.imaging.InitDiskCacheTask;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Map screen that loads spots and onsite reports through two listeners. Spots become markers, and
 * onsite reports go into a cluster manager.
 *
 * Map screen that switches between numbered modes chosen by the buttons below. It shows a radar,
 * animation or forecast timeline on a shared slider, plus a preview of the selected spot.
 *
 * This fragment shows the main map screen.
 *
 * Map screen that switches between station, onsite, profile, radar, satellite, SST and forecast
 * layers and shows a banner ad.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    /**
     * Bundle key under which instance() stores the requested mode. onCreateView reads it back only
     * when the fragment is created fresh, not when it is restored from saved state.
     */
    public static final String MODE_KEY = "mode_key";
    /**
     * Same text as the preference key under which setMode saves the settings as Gson JSON.
     * initSettings prefers those stored settings over building new ones.
     */
    public static final String MAP_SETTINGS = "map_settings";
    /**
     * Mode numbers. Most code below compares mode with the bare numbers rather than these names,
     * so each constant must keep its value for the comparisons to stay in step.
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
    /**
     * Preference keys for the last camera target and zoom. onPause and MapScrolledTask write them,
     * and onCreateView builds the map's first camera position from them, so the map reopens where
     * it was left.
     */
    public static final String LAST_LATITUDE = "last_lat";
    public static final String LAST_LONGITUDE = "last_lon";
    public static final String LAST_ZOOM = "last_zoom";

    /**
     * Default model name. onCreateView, onActivityResult and the model lookups repeat the same
     * literal whenever selectedModelName has to be reset.
     */
    private static final String DEFAULT_MODEL = "Quicklook";
    /**
     * Request code for the location permission asked by onLocationClicked.
     * onRequestPermissionsResult switches on the same literal 10.
     */
    private static final int REQUEST_CODE_PERMISSION = 10;
    /**
     * Activity request codes. onActivityResult matches the literals 555 (spot detail), 333 (onsite
     * report) and 444 (settings), so these values and those literals must agree.
     */
    public static final int VIEW_SPOT_REQUEST = 555;
    private static final int ADD_REPORT_REQUEST = 333;
    private static final int ADD_SETTINGS_REQUEST = 444;
    /**
     * Key for the selected spot parcelable, written in onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_LAST_SELECTED_SPOT = "selectedSpot";
    /**
     * Tile templates. The radar one takes a time string, then zoom, x and y, then a key. The
     * satellite and sea-surface ones take x, y and zoom, then a date. getTileOverlay fills
     * matching templates in the same order.
     */
    public static final String RADAR_URL = "https://tiles.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s";
    public static final String SATELLITE_URL = "https://maps.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s";
    public static final String SST_URL = "https://maps.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256";
    /**
     * Preference key for the forecast overlay setting, stored as an int and divided by 100 in
     * setForecastImage. A stored 30 becomes a ground-overlay transparency of 0.3.
     */
    public static final String OVERLAY_STRING = "forecast_map_overlay_opacity";
    /**
     * Preference key for the legend parameter that getForecastLegendBitmap switches on: 0 wind, 1
     * air temperature, 2 pressure, 3 sea surface, 4 radar. getLegendPages and getNewSettings
     * overwrite it.
     */
    public static final String PARAMETERS_STRING = "forecast_map_parameter";
    /**
     * Camera bearing and tilt keys, saved with the target and zoom so the whole camera position
     * can be rebuilt in onCreateView.
     */
    private static final String LAST_BEARING = "last_bearing";
    private static final String LAST_TILT = "last_tilt";
    /**
     * Chart tile template taking zoom, row y and column x in that order. getTileOverlay passes the
     * map zoom minus 2, so map zoom 8 asks for chart level 6.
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
    /**
     * Search text restored from saved state. showSearchDialog puts it back into the search field.
     */
    private String mActionbarText;
    /**
     * Save-map name restored from saved state. It takes priority over the generated "Map N"
     * default in showSaveMapDialog.
     */
    private String mSaveMapText;
    /**
     * Static: every instance of the fragment shares this date label and the seek bar below.
     *
     * Static view references. Each onCreateView rebinds them to the newest view.
     */
    private static TextView mDateTextView;
    private EditText mSaveMapViewTxt;
    private AlertDialog mSaveMapDialog;
    private RelativeLayout mSaveMapLayout;
    private AlertDialog mInfoLoadedDialog;
    private EditText mSearchView;
    private AlertDialog mSearchDialog;
    /**
     * Text search handed over from another screen. makeSpotRequest runs it when fromSearch is set,
     * and otherwise searches around searchLat and searchLong.
     */
    public String searchText = "";
    /**
     * Set once setMapLocation has run. prepareMapView then checks the granted permissions directly
     * instead of going through setMapLocation again.
     */
    public boolean locationPermissionChecked = false;
    /**
     * Set by autoRefreshHandler just before refreshLastSearch and cleared at its end. It stops an
     * automatic refresh from re-requesting the forecast image.
     */
    private boolean isAutorefreshing;
    /**
     * False at the start of each request cycle. The first listener response clears the map and
     * sets it true, so later responses in the same cycle add to the map instead of wiping it.
     */
    private boolean isCleared;
    /**
     * Tells forecastInfoWindowAdapter to fetch model data for the marker. It is cleared before the
     * window is re-shown, so the redraw does not start another request.
     */
    private boolean updateForecastInfo;
    private LinearLayout mapButtonsWrapper;
    /**
     * Set when the settings screen reports an onsite-report return. prepareMapView then opens the
     * report flow, and each path of showOnsiteReportDialog clears it.
     */
    private boolean skipMap = false;
    private boolean isInfoLoadedDialog;
    private boolean isOutside;
    /**
     * The spot or onsite request in flight. The camera-idle listener and cancelRequests cancel it
     * so a stale response is not drawn over newer bounds.
     */
    private Request lastRequest;
    /**
     * Spot markers drawn by UpdateMarkersTask. clearMap removes and empties them, and saveMap
     * reads them to record the visible spot types.
     */
    private final List<Marker> markerList = new ArrayList<>();
    /**
     * Every tile overlay this fragment has added. clearOverlays removes them all, and
     * setExtMapLayers adds nautical charts only while the list is empty.
     */
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    /**
     * Static, so the current mode is shared by every instance of this fragment and outlives any
     * single one within the process.
     *
     * The mode is static, so it is shared by every instance of this fragment.
     *
     * Static, so all instances share it. It is read from observation_map_mode on view creation.
     */
    private static int mode;
    /**
     * -1 means no earlier mode has been recorded.
     *
     * Starts at -1, so the first initSettings call builds settings whatever the mode. Being
     * static, it is shared by all instances, as mode is.
     */
    private static int sPreviousMode = -1;
    /**
     * Set once onActivityCreated's disk cache task has built imageManager. Marker and onsite
     * updates wait for it, and shouldLoadData replays the last search when it arrives.
     */
    private boolean imageManagerInitializated = false;
    private ImageManager imageManager;
    private ISaveMapDialogListener mSaveMapListener;
    private boolean isSaveMapDialog;
    private boolean isSearchDialog;
    /**
     * Sea-surface date set by GetSSTDate, with spaces already turned into %20. Tile providers read
     * it each time they build a URL, and it stays empty until that task has succeeded.
     */
    public static String sstDate = "";
    /**
     * Set when data arrives or onsite reports are requested. If imageManager is still missing at
     * that point, onActivityCreated runs refreshLastSearch again once it exists.
     */
    private boolean shouldLoadData = false;
    /**
     * Spots currently on the map, replaced on each spot response. Marker clicks look spots up in
     * it by id taken from the marker title.
     */
    private List<Spot> spotList = new ArrayList<>();
    /**
     * Spot built from the forecast values under the marker whose info window is open.
     * currentSpotForInfoWindow returns it in forecast modes.
     */
    private Spot forecastSpot;
    /**
     * Radar or satellite time being shown, shared by all tile providers through getDate.
     * refreshRadar sets it to the newest frame, and the slider and frame stepping move it.
     */
    public static Date currentDateValue = null;
    private Date cacheDate;
    private ProgressBar infoProgress;
    /**
     * Frame timestamps as strings and as parsed dates, both static. dateValues drives the slider,
     * the per-frame radar overlays and the date label, and may be shorter than dateStrings when
     * parsing fails or after trimming.
     */
    public static ArrayList<String> dateStrings;
    public static ArrayList<Date> dateValues;
    /**
     * Drives the selected-spot auto-refresh loop posted in onResume. onResume, onStop and
     * onDestroyView remove everything on it, so the loop never runs twice.
     */
    private Handler handler = new Handler();
    /**
     * Auto-refresh period in milliseconds: the selected spot is fetched again every 30 seconds
     * while the fragment is resumed.
     */
    private int delay = 30000;
    /**
     * Time of the last ad request in seconds. refreshAds skips calls that come less than 20
     * seconds later.
     */
    private long refreshAdTimeStamp;
    /**
     * Asks the next marker update to centre on the loaded spots. It also turns off updateOnScroll
     * so the centering move does not trigger a new request; the spot listeners clear it after one
     * use.
     */
    private boolean shouldCenter;
    /**
     * True while a frame animation was started from the play button. DownloadFiles starts playback
     * only while it is still set, and any map move or slider drag clears it.
     */
    private boolean isNotMoved = false;
    /**
     * Posts the radar frame stepping runnable; every stop path removes what (0) messages are
     * queued on it.
     */
    private Handler radarHandler = new Handler();
    /**
     * One transparent tile overlay per radar frame, built in onMapMoved. The slider and the
     * stepping runnable show a frame by setting only that overlay's transparency to 0.
     */
    TileOverlay[] radarOverlayArray;
    private static SeekBar mSeekBar;
    /**
     * True while radar frames are stepping or satellite frames are downloading. The play button
     * pauses instead of starting while it is set.
     */
    private boolean isLoading;
    /**
     * Latest forecast image. It is swapped and recycled under the fragment lock, and
     * setForecastImage draws it only while hasValidBitmap accepts it.
     */
    private Bitmap mGroundOverlayBitmap;
    private LocationManager mlocManager;
    private Location mLocation;
    /**
     * Cleared by either save-map dialog button and set when the settings screen returns changed
     * settings.
     */
    public static boolean sSettingsChanged;
    /**
     * Forces initSettings to build fresh settings on the next view creation, even when settings
     * were restored.
     */
    public static boolean sLoadNewSettings = false;
    private SharedPreferences mPreferences;
    /**
     * Lets onsite and profile responses trigger refreshAds.
     */
    public static boolean refreshAds = true;
    /**
     * Which layers are on. It is kept in saved state and as JSON in preferences, and nearly every
     * branch reads it, so most paths expect it to be non-null once onCreateView has run.
     */
    public MapSettingsControl mSettings;

    /**
     * When set, onCreateView moves the stored camera to sSavedMap, and initSettings takes its
     * settings instead of defaults, then clears the flag.
     */
    public static boolean sLoadSavedMap = false;
    public static SavedMap sSavedMap;
    /**
     * Name of the active profile, shown on the model label in favourites mode before loadProfiles
     * has answered.
     */
    public static String activeProfileName = null;
    /**
     * Marker whose preview is open. Its icon is restored from the spot's plain image when another
     * marker is picked or the preview closes.
     */
    public Marker lastSelectedMarker;
    /**
     * Spot shown in the preview card. It is saved across recreation, fetched again by autoRefresh,
     * and kept on the map by the spot listeners.
     */
    private Spot lastSelectedSpot;
    /**
     * Coordinates for a location search handed over from another screen; makeSpotRequest uses them
     * when searchText is empty.
     */
    public float searchLat;
    public float searchLong;
    public boolean fromSearch = false;
    /**
     * Forecast image overlay. setForecastImage and prepareMapView remove it before replacing it,
     * and clearMap removes it only when overlays are cleared.
     */
    private GroundOverlay groundOverlay;
    /**
     * Spot preview card filled by SpotAdapter. It slides in and out through setSpotPreviewVisible.
     */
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
    /**
     * Frame download task cancelled in stopRadarSst.
     */
    private AsyncTask fileDownloadTask;
    private String map_overlay;
    /**
     * Decided by checkFeatures. Several visibility paths show the upsell layout only when it is
     * true.
     */
    private Boolean upsellButtonShouldBeVisible;
    private DownloadLegend downloadLegend;
    public ArrayList<Models> forecastModels;
    private LegendAdapter legendAdapter;
    private CustomTileProvider customTileProviderSst;
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    /**
     * Latest model-data-at-point request, cancelled before a new one starts and in onDestroyView.
     */
    private AsyncTask modelDataByLatLonReuest;
    /**
     * Model names, ids, time steps, slider labels and per-step run labels, filled by
     * GetForecastMapTask on a worker thread. Index i of validModelTimeSteps and
     * validModelTimeStepLabels describes the same forecast step.
     */
    private List<String> modelNames;
    private List<String> modelIds;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    /**
     * Time step of the forecast image being shown, in the "yyyy-MM-dd HH:mm:ssZZZZZ" form built by
     * calcTimeStepsFromModelsRuns and matched against model run times.
     */
    private String activeModelTimeStep;
    private String selectedModelName;
    private String selectedModelId;
    private GetForecastMapTask getFMTask;
    /**
     * Starts and stops AutoUpdateService. Its Messenger extra routes the service's messages to
     * autoRefreshHandler.
     */
    private Intent autoRefreshIntent;
    /**
     * Shown with the slider; onCreateView makes it clickable so touches on it are consumed.
     */
    private View blockerView;
    /**
     * Created in setupMap. It holds the onsite report items, and markers with a snippet are routed
     * to it on click.
     */
    private ClusterManager<OnsiteReportGet> clusterManager;
    ProfilesBottomSheetFragment profilesBottomSheetFragment;
    ForecastModelBottomSheetFragment forecastModelBottomSheet;
    MapModeBottomSheetFragment mapBottomSheet;
    MapCustomizeFragment mapCustomizeBottomSheetFragment;
    MapTypeBottomSheetFragment mapTypeBottomSheet;
    /**
     * Flow animation view inserted into the map wrapper by onMapReady and fed by
     * GetAreaForecastTask. Camera moves clear it, and bottom sheets pause it.
     */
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
    /**
     * Camera position and zoom handled by the last MapScrolledTask. A new task does work only when
     * either has changed.
     */
    private CameraPosition oldPosition;
    private double oldPositionZoom;
    /**
     * Shared view returned by forecastInfoWindowAdapter and filled in place when the model-data
     * reply arrives.
     */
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
    // Map textviews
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
    /**
     * Pinned mode buttons in bar order. changeButtonColorOnTap uses the order to pick rounded top,
     * bottom or flat backgrounds.
     */
    private ArrayList<ImageButton> pinnedButtons;
    /**
     * Each mode button has a wrapper, hidden when the button is not pinned, and a divider, made
     * invisible under the last pinned button.
     */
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
     * Clears the flow overlay as soon as any camera move begins, since what it shows belongs to
     * the previous view.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            overlayFlowView.clear();
        }
    };

    /**
     * Runs the work after each camera move: it drops stale requests and radar animation state,
     * then schedules MapScrolledTask. MapScrolledTask waits briefly and fetches data for the new
     * bounds.
     */
    private GoogleMap.OnCameraIdleListener cameraChangeListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            // Any pan or zoom closes the spot preview.
            setSpotPreviewVisible(false);
            CameraPosition cameraPosition = mMap.getCameraPosition();
            // The map reports this default position before it has been placed
            if (Double.compare(cameraPosition.target.latitude, 0.0) == 0
                    && Double.compare(cameraPosition.target.longitude, 0.0) == 0
                    && Float.compare(cameraPosition.tilt, 0.0F) == 0
                    && Float.compare(cameraPosition.bearing, 0.0F) == 0
                    && Float.compare(cameraPosition.zoom, 2.0F) == 0)
                return;
            // When a spot load turned updateOnScroll off to centre the camera, the idle that
            // follows that move is swallowed once and the flag is rearmed, so the centering does
            // not start another request.
            if (!updateOnScroll) {
                updateOnScroll = true;
                return;
            }
            // && binds tighter than ||: the cluster manager re-renders in mode 1, or in mode 11
            // when the onsite layer is on.
            if (mode == MODE_ONSITE_REPORTS || mode == MODE_CUSTOM && mSettings != null && mSettings.isOnsiteReports())
                clusterManager.onCameraIdle();

            // Cached radar and sea surface tiles are no longer valid after a move
            Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    "osmdroid/tiles/RADAR"));
            Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    "osmdroid/tiles/SST"));

            // Favourites mode keeps its request and progress state on moves, but MapScrolledTask
            // is still scheduled below.
            if (mode != MODE_FAVORITES) {
                // Both the pending request and the debounce task are cancelled, so only the newest
                // camera position is fetched.
                if (lastRequest != null) {
                    lastRequest.cancel(true);
                    lastRequest = null;
                }
                if (task != null) {
                    task.cancel(true);
                    task = null;
                }
                if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())
                    showProgressBar();

                // Outside radar and satellite there is no animation to reset, so only the spinner
                // is hidden.
                if (!mSettings.isRadar() && mode != MODE_SATELLITE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Log.d("onMapMoved", "mapMoved");
                    // With nothing loaded and nothing loading, the only feedback is an offline
                    // toast; otherwise the running animation and every per-frame overlay are torn
                    // down so frames from the old bounds are not shown.
                    if (!customAnimationView.isAnimationLoaded() && !isLoading) {
                        if (getActivity() != null && !Util.isNetworkConnected(getActivity()))
                            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    } else {
                        customAnimationView.pauseAnimation();
                        customAnimationView.clearAnimationFrameMemory();
                        customAnimationView.setVisibility(View.GONE);
                        playPauseButton.setImageResource(R.drawable.play_arrow_2);
                        customAnimationView.pauseAnimation();
                        radarHandler.removeMessages(0);
                        if (radarOverlayArray != null) {
                            for (int i = 0; i < radarOverlayArray.length; i++)
                                radarOverlayArray[i].remove();
                        }
                        isNotMoved = false;
                        isLoading = false;
                        stopRadarSst();
                        setRadarControlsVisible(true);
                        // Position 24 is the slider's end, the newest frame; stopRadarSst then
                        // refetches radar for radar mode.
                        mSeekBar.setSecondaryProgress(24);
                        mSeekBar.setProgress(24);
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                        // Radar mode is redrawn by stopRadarSst through refreshRadar; satellite
                        // gets its static tile back here.
                        if (!mSettings.isRadar())
                            setRadarSstTile();
                    }
                }
            }
            // Scheduled on every idle that gets this far. It sleeps 750 ms first, and being
            // cancelled on the next idle turns rapid moves into one fetch.
            task = new MapScrolledTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mapScrolled");
            // Forecast and live-wind images cover the visible bounds, so each move resets the
            // slider to the first step and requests a new image.
            if (isForecastMode() || mode == MODE_LIVE_WIND) {
                mSeekBar.setProgress(0);
                forceFMRefresh();
            }
        }
    };

    /**
     * List object backing legendAdapter. refreshLegend and cacheBitmapAndRefreshLegend change it
     * in place and notify, so the adapter keeps seeing the same list.
     */
    private List<LegendPage> legendPages = new ArrayList<>();
    /**
     * Spot/onsite and tile loading each hide the spinner only if the other side has finished.
     * Requests set their flag false, and the matching callback sets it true again.
     */
    private boolean mSpotOnsiteAnimationLoaded = true;
    private boolean mTileOvelayLoaded = true;
    /**
     * Any message triggers a refresh. The flag is set before refreshLastSearch so that path can
     * tell an automatic refresh from a user one.
     *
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
    /**
     * Read and rearmed by the camera-idle listener, which skips one idle when it is false.
     */
    private boolean updateOnScroll = true;

    /**
     * Used when a tapped spot lacks wind direction text. The spot is fetched again, and the reply
     * only refills the open preview; markers are not rebuilt.
     */
    private SpotSetRequest.IOnSpotSetRequestListener nowcastLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            // Replies may arrive after the fragment is detached; then nothing is touched.
            if (!isAdded() || getActivity() == null)
                return;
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
                    // Needs a selected marker and spot and a non-null reply to have anything to
                    // refresh.
                    if (lastSelectedMarker == null || lastSelectedSpot == null || spots == null)
                        return;
                    // Refresh the open preview with the newly loaded data of the selected spot
                    Iterator<Spot> iterator = spots.iterator();
                    while (iterator.hasNext()) {
                        Spot spot = iterator.next();
                        // Matches by spot id; the first match refills the preview and the loop
                        // stops.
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

    /**
     * Listener for search, search-nearby, location search and the selected-spot auto-refresh. A
     * normal reply rebuilds all spot markers; onInfoLoaded handles the search-result case.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!UniversalMapFragment.this.isAdded() || UniversalMapFragment.this.getActivity() == null) {
                return;
            }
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
                    // A running forecast-map fetch and any earlier marker update are cancelled, so
                    // the markers built below are the only drawing still pending.
                    if (getFMTask != null && getFMTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) {
                        updateMarkersTask.cancel(true);
                    }
                    // Only the first response of a request cycle clears the map, without removing
                    // tile overlays; later responses in the cycle add to what is already there.
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    // Tells the image-manager callback in onActivityCreated to replay the search
                    // if imageManager was not ready for this response.
                    shouldLoadData = true;
                    // Mode 3 is favourites; an empty or missing reply shows the empty-favourites
                    // view, and any later reply hides it.
                    if (mode == 3 && (spots == null || spots.isEmpty())) {
                        emptyFavoritesView.setVisibility(View.VISIBLE);
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }
                    // Markers are built only outside forecast modes and once imageManager exists;
                    // otherwise the reply is dropped here and shouldLoadData replays the search
                    // later.
                    if (!isForecastMode() && imageManagerInitializated) {
                        // Centering moves the camera; turning updateOnScroll off makes the
                        // camera-idle listener ignore that one move.
                        if (shouldCenter)
                            updateOnScroll = false;
                        // If spotList still holds the selected spot, the preview is refilled from
                        // it. Otherwise the selected spot is appended to the incoming list so its
                        // marker is drawn again. spotList is empty here whenever clearMap has just
                        // run.
                        if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null) {
                            boolean isLastSpotInList = false;
                            for (Spot spot : spotList) {
                                if (getActivity() != null && spot.getSpotId() == lastSelectedSpot.getSpotId()) {
                                    new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot)
                                            .fillView(markerView);
                                    isLastSpotInList = true;
                                    break;
                                }
                            }
                            if (!isLastSpotInList)
                                spots.add(lastSelectedSpot);
                        }

                        // Draws the spots into markerList in the background; shouldCenter and
                        // lastSelectedSpot go with it so the task can centre and keep the
                        // selection.
                        updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);

                        updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);



                        // The reply list becomes spotList, the list marker clicks and saveMap look
                        // spots up in.
                        if (spots != null) {
                            spotList = spots;
                        }

                        // Centering applies to one response only.
                        if (shouldCenter) shouldCenter = false;
                    }
                }
            });
        }

        // On failure only the loading flags and spinner are updated; markers on the map are left
        // as they were.
        @Override
        public void onSpotLoadFailed() {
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
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        // Search result with no spot list. zoomInfo holds latitude, longitude, a scale index and a
        // status. Status 0 opens the no-results dialog; otherwise the camera moves to the point at
        // a zoom derived from the scale index.
        @Override
        public void onInfoLoaded(double[] zoomInfo) {
            if (!UniversalMapFragment.this.isAdded()) {
                return;
            }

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
            // Status 0 means nothing was found near the search; no camera move follows.
            if (((int) zoomInfo[3]) == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is created again only if none is showing, so repeated replies
                        // do not stack dialogs.
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });
                return;
            }
            // zoomInfo: latitude, longitude, scale index, status
            int zoomLvl = 12;
            // Scale index to zoom: 0→2, 1→7, 2→10, 3→14, anything else 12. A reply with index 2 at
            // some point flies there at zoom 10.
            switch ((int) zoomInfo[2]) {
                case 0:
                    zoomLvl = 2;
                    break;
                case 1:
                    zoomLvl = 7;
                    break;
                case 2:
                    zoomLvl = 10;
                    break;
                case 3:
                    zoomLvl = 14;
                    break;
                default:
                    zoomLvl = 12;
            }

            final double latitude = zoomInfo[0];
            final double longtitude = zoomInfo[1];

            final int zoomTo = zoomLvl;
            // Status 1 also loads the spot set around the point, asking for nowcast spots (1) in
            // mode 4 and stations (0) otherwise.
            if (((int) zoomInfo[3]) == 1) {
                Location userLocation = new Location("gps");
                userLocation.setLatitude(latitude);
                userLocation.setLongitude(longtitude);

                RequestManager.getInstance(UniversalMapFragment.this.getActivity()).getSpotSetByLocation(userLocation, (mode != 4) ? 0 : 1, spotLoadingListener);
            }
            Log.d("CalvaRix", String.valueOf(latitude) + " | " + String.valueOf(longtitude) + " | " + String.valueOf((int) zoomInfo[2]) + " | " + String.valueOf(zoomTo));

            // Map calls go through runOnUiThread, as the other view changes in these callbacks do,
            // and are skipped while the map is missing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longtitude), zoomTo));

                }
            });

        }

    };
    /**
     * Listener for bounds-based spot requests, favourites and onsite reports. Spots become markers
     * through UpdateMarkersTask, and onsite reports become cluster items through UpdateOnsiteTask.
     */
    private IAllSpotsListener allSpotsListener = new IAllSpotsListener() {
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> onsiteReports) {
            // Unlike the spot path, the loaded flag and spinner are updated before the detached
            // check.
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
            if (!UniversalMapFragment.this.isAdded() || UniversalMapFragment.this.getActivity() == null) {
                return;
            }
            // Onsite replies take part in the same once-per-cycle clearing as spot replies.
            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }


            // Fills clusterManager in the background. onsiteReportsListener is its callback, so
            // every loaded report triggers insteadOfZoom to recluster.
            updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager, onsiteReports, clusterManager, onsiteReportsListener);
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        // Called per loaded report; the items are reclustered so new reports show up.
        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet onsiteReport) {
            insteadOfZoom();
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!UniversalMapFragment.this.isAdded() || UniversalMapFragment.this.getActivity() == null) {
                return;
            }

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
                    // Live wind (13) shows stations together with the flow image, so its running
                    // forecast fetch is not cancelled when the station markers arrive.
                    if (getFMTask != null && getFMTask.getStatus().equals(AsyncTask.Status.RUNNING)
                            && mode != 13) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) {
                        updateMarkersTask.cancel(true);
                    }
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;
                    if (mode == 3 && (spots == null || spots.isEmpty())) {
                        emptyFavoritesView.setVisibility(View.VISIBLE);
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }
                    if (!isForecastMode() && imageManagerInitializated) {
                        if (shouldCenter)
                            updateOnScroll = false;
                        // The selected spot is added back whenever spotList does not contain it,
                        // so its marker survives the rebuild.
                        if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null && !spotList.contains(lastSelectedSpot)) {
                            spots.add(lastSelectedSpot);
                        }

                        updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
                        Log.d("START UPDATE ", "MARKERS");
                        updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);



                        if (spots != null) {
                            spotList = spots;
                        }

                        if (shouldCenter) shouldCenter = false;
                    }
                }
            });
        }

        // Failure only settles the loading flags and the spinner.
        @Override
        public void onSpotLoadFailed() {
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
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        // Same zoom mapping as the spot listener, but status 1 does not start a location spot
        // request here.
        @Override
        public void onInfoLoaded(double[] zoomInfo) {
            if (!UniversalMapFragment.this.isAdded()) {
                return;
            }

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
            // Status 0: no data near the search, so the user is told and the camera stays.
            if (((int) zoomInfo[3]) == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });
                return;
            }
            // 0→2, 1→7, 2→10, 3→14, otherwise 12; an index of 3 ends at zoom 14.
            int zoomLvl = 12;
            switch ((int) zoomInfo[2]) {
                case 0:
                    zoomLvl = 2;
                    break;
                case 1:
                    zoomLvl = 7;
                    break;
                case 2:
                    zoomLvl = 10;
                    break;
                case 3:
                    zoomLvl = 14;
                    break;
                default:
                    zoomLvl = 12;
            }

            final double latitude = zoomInfo[0];
            final double longtitude = zoomInfo[1];

            final int zoomTo = zoomLvl;

            Log.d("CalvaRix", String.valueOf(latitude) + " | " + String.valueOf(longtitude) + " | " + String.valueOf((int) zoomInfo[2]) + " | " + String.valueOf(zoomTo));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longtitude), zoomTo));

                }
            });

        }

    };
    /**
     * Slider end for radar: positions 0 to 24, with 24 as the newest frame.
     */
    private static final int HOURS_24 = 24;

    /**
     * Info window for forecast markers. It fetches model values at the marker's position, fills
     * the shared infoWindow view, and re-opens the window to redraw it once the reply is in.
     */
    private GoogleMap.InfoWindowAdapter forecastInfoWindowAdapter = new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            saveSpotBtnListener.setMarker(marker);
            mainTitle.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            windSpeed.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);
            // The wrapper layout gets the marker and view, so it can route touches to the buttons
            // in the window.
            mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

            // A non-numeric model id, for example an empty one before any model is chosen, is sent
            // as -1.
            int model;
            try {
                model = Integer.parseInt(selectedModelId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                model = -1;
            }

            // We just need to request data if user tap on another model or
            // another place
            if (updateForecastInfo)
            {
                // Only one point request runs at a time; the previous one is cancelled.
                if (modelDataByLatLonReuest != null)
                    modelDataByLatLonReuest.cancel(true);
                // Old values are cleared and the content hidden, so stale numbers do not show
                // while the reply is pending.
                title.setText("");
                windSpeed.setText("");
                date.setText("");
                info.setText("");
                contentLayout.setVisibility(View.INVISIBLE);
                modelDataByLatLonReuest = com.braravio.library.request.RequestManager
                        .getInstance()
                        .getModelDataByLatLon(getActivity(), WFConfig.apiKey,
                                marker.getPosition().latitude,
                                marker.getPosition().longitude, model,
                                new Handler() {
                                    @Override
                                    public void handleMessage(
                                            Message msg) {
                                        super.handleMessage(msg);
                                        if (infoProgress != null) {
                                            infoProgress
                                                    .setVisibility(View.GONE);
                                        }
                                        if (contentLayout != null) {
                                            contentLayout
                                                    .setVisibility(View.VISIBLE);
                                        }
                                        // The reply list's element 1 holds the wind model data;
                                        // nothing else in it is used.
                                        List<?> data = (List<?>) msg.obj;
                                        ModelData modelData = (ModelData) data
                                                .get(1);
                                        if (modelData == null) {
                                            return;
                                        }
                                        ArrayList<ModelDataObject> mdowoApple = (ArrayList<ModelDataObject>) modelData
                                                .getModelData();
                                        title.setText(R.string.forecasted_wind);

                                        // formatter2 parses activeModelTimeStep in the device
                                        // zone, and formatter writes the same instant in UTC. That
                                        // UTC text is what model run times are compared against.
                                        SimpleDateFormat formatter2 = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ssZZZ");
                                        SimpleDateFormat formatter = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ssZZZ");
                                        formatter.setTimeZone(TimeZone
                                                .getTimeZone("UTC"));

                                        try {
                                            String currentTimestamp = formatter
                                                    .format(formatter2
                                                            .parse(activeModelTimeStep));
                                            // Counts up to the first entry whose run time equals
                                            // the active step. With no match the count equals the
                                            // list size, and entry 0 is used instead.
                                            int modelTimeIndexSetTime = 0;
                                            for (ModelDataObject mdoItem : mdowoApple) {
                                                if (mdoItem
                                                        .getModel_run_time_utc()
                                                        .equals(currentTimestamp)) {
                                                    break;
                                                } else {
                                                    modelTimeIndexSetTime++;
                                                }
                                            }

                                            ModelDataObject mdoApple = null;
                                            if (modelTimeIndexSetTime < mdowoApple
                                                    .size()) {
                                                mdoApple = mdowoApple
                                                        .get(modelTimeIndexSetTime);
                                            } else {
                                                mdoApple = mdowoApple.get(0);
                                            }

                                            double winSpeedApple = mdoApple
                                                    .getWind_speed();

                                            String directionTextApple = mdoApple
                                                    .getWind_dir_text();
                                            SimpleDateFormat sdfModelRunTimeUtc = new SimpleDateFormat(
                                                    "E dd MMM yyyy");
                                            SimpleDateFormat sdfModelTimeUtc = new SimpleDateFormat(
                                                    "E dd MMM h a");
                                            // The forecast time goes to the date field as "E dd
                                            // MMM h a", and the run date goes into the description
                                            // as "E dd MMM yyyy".
                                            String modelTimeUtc = sdfModelTimeUtc
                                                    .format(formatter
                                                            .parse(mdoApple
                                                                    .getModel_time_utc()));
                                            String modelTimeRunUtc = sdfModelRunTimeUtc
                                                    .format(formatter
                                                            .parse(mdoApple
                                                                    .getModel_run_time_utc()));
                                            // Description reads model name, run name, then run
                                            // date, separated by spaces.
                                            String modelDescription = String
                                                    .format("%s %s %s",
                                                            modelData
                                                                    .getModelName(),
                                                            mdoApple.getModel_run_name(),
                                                            modelTimeRunUtc);

                                            SharedPreferences sp = PreferenceManager
                                                    .getDefaultSharedPreferences(CalvaRixApplication
                                                            .getInstance());
                                            // The unit is only a label from the wind_speed_unit
                                            // preference; the speed is not converted here.
                                            String windSpeedUnit = sp
                                                    .getString(
                                                            "wind_speed_unit",
                                                            "mph");
                                            // One decimal, unit, then direction text: 12.345 with
                                            // "mph" and "NW" shows "12.3 mph NW".
                                            windSpeed
                                                    .setText(String
                                                            .format("%.1f %s %s",
                                                                    winSpeedApple,
                                                                    windSpeedUnit,
                                                                    directionTextApple));
                                            date.setText(modelTimeUtc);
                                            info.setText(modelDescription);

                                            // Synthetic spot for this point. Locale.US keeps the
                                            // decimal point, so a point shows as
                                            // "(12.346,-45.679)"; type -1 marks it as having no
                                            // real spot id.
                                            forecastSpot = new Spot();
                                            forecastSpot
                                                    .setName(String
                                                            .format(Locale.US,
                                                                    "(%.3f,%.3f)",
                                                                    marker.getPosition().latitude,
                                                                    marker.getPosition().longitude));
                                            forecastSpot.setType(-1);
                                            forecastSpot
                                                    .setLatitude(marker
                                                            .getPosition().latitude);
                                            forecastSpot
                                                    .setLongitude(marker
                                                            .getPosition().longitude);
                                            forecastSpot
                                                    .setTimestampByString(mdoApple
                                                            .getModel_time_utc());
                                            forecastSpot
                                                    .setWindSpeedAvg(mdoApple
                                                            .getWind_speed());
                                            forecastSpot
                                                    .setWindDirectionDeg(mdoApple
                                                            .getWind_dir());
                                            forecastSpot
                                                    .setWindDirectionTxt(mdoApple
                                                            .getWind_dir_text());
                                            forecastSpot
                                                    .setAirTemp(mdoApple
                                                            .getTemperature());
                                            forecastSpot.setWindDesc("");

                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                        }

                                        // Hiding and re-showing makes the map call this adapter
                                        // again. updateForecastInfo is cleared first, so the
                                        // second call returns the filled view without another
                                        // request.
                                        if (marker.isInfoWindowShown()) {
                                            updateForecastInfo = false;
                                            marker.hideInfoWindow();
                                            marker.showInfoWindow();
                                        }
                                    }
                                });
            }
            return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null indicates that we want the default info window
            // to be used
            return null;
        }
    };

    /**
     * Receives the local "WF_LOGIN_SUCCESS" broadcast and re-evaluates the upsell. It is
     * registered in onAttach and removed in onDetach.
     */
    private BroadcastReceiver updateAvailableFeaturesListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkFeatures();
        }
    };

    /**
     * Factory that stores the mode in the arguments and also writes the static mode at once,
     * before any view exists. A negative mode means "use the stored observation_map_mode".
     */
    public static UniversalMapFragment instance(int mode) {
        UniversalMapFragment fragment = new UniversalMapFragment();
        Bundle b = new Bundle();

        // Negative input is replaced by the stored mode, defaulting to 0, so instance(-1) reopens
        // the last map.
        if (mode < 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
            mode = sp.getInt("observation_map_mode", 0);
        }
        b.putInt("mode_key", mode);
        fragment.setArguments(b);
        Log.d("INITWITHMODE ", ": " + mode);
        UniversalMapFragment.mode = mode;
        // For radar (5) or satellite (6), a slider left over from an earlier view is reset to the
        // newest position with no download progress.
        if (UniversalMapFragment.mode == 5 || UniversalMapFragment.mode == 6) {
            if (mSeekBar != null) {
                mSeekBar.setProgress(HOURS_24);
                mSeekBar.setSecondaryProgress(0);
            }
        }

        return fragment;
    }

    /**
     * Modes 2, 12, 9 and 8 always count; mode 11 counts only when one of the forecast layers is
     * switched on in mSettings. Live wind (13) is not a forecast mode here.
     */
    private Boolean isForecastMode()
    {
        return mode == 2
                || mode == 12
                || mode == 9
                || mode == 8
                || (mode == 11 && (mSettings.isWindforecast() || mSettings.isTempforecast() || mSettings.isPressureforecast()));
    }

    /**
     * Static so code outside the fragment can move the date label. A progress at or past the end
     * of dateValues is ignored.
     */
    public static void updateDateTextViewExternal(int progress) {
        if (dateValues.size() <= progress) {
            return;
        }
        currentDateValue = dateValues.get(progress);
        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
    }

    /**
     * Whole hours, truncated toward zero: 90 minutes apart gives 1, and an end before the start
     * gives a negative count.
     */
    private static int hoursBetween(Date date1, Date date2) {
        return (int) ((date2.getTime() - date1.getTime()) / 3600000L);
    }

    private void loadMapOptionsSheet() {
        pauseFlowIfNeeded();
        // The sheet is shown only if not already added, so a double tap does not show it twice.
        if (!mapBottomSheet.isAdded()) {
            mapBottomSheet.show(getChildFragmentManager(), "bottom sheet message");
        }
    }

    /**
     * Bottom sheets cover the map, so the flow animation is paused first. resumeFlowIfNeeded
     * restarts it only in modes 12 and 13.
     */
    private void pauseFlowIfNeeded() {
        if (overlayFlowView != null) {
            overlayFlowView.pause();
        }
    }

    public void resumeFlowIfNeeded() {
        if (getMode() == 12 || getMode() == 13) {
            if (overlayFlowView != null) {
                overlayFlowView.resume();
            }
        }
    }

    private void loadMapSettings() {
        pauseFlowIfNeeded();
        mapTypeBottomSheet.show(getChildFragmentManager(), "bottom sheet message");

    }

    private void showForecastModels() {
        pauseFlowIfNeeded();
        forecastModelBottomSheet.show(getChildFragmentManager(), "bottom sheet message");

    }

    /**
     * Shows the pinned mode buttons in a fixed order and records them in pinnedButtons. It also
     * hides the divider under the last one and highlights the current mode.
     */
    public void setUpMapButtons() {
        int j = 0;

        // String set of button tags from the ButtonPins preference; null means nothing was ever
        // saved.
        mapButtons = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("ButtonPins", null);

        if (pinnedButtons == null) {
            pinnedButtons = new ArrayList<>();
        } else {
            pinnedButtons.clear();
        }

        // With no stored pins the whole button bar is hidden.
        if (mapButtons != null) {
            int buttonsCount = mapButtons.size();

            mapButtonsWrapper.setVisibility(View.VISIBLE);

            // A button is pinned when its tag is in the set. Each pinned button raises j, and the
            // one that brings j to the set size has its divider hidden: with three pins, the third
            // match in this order loses its divider.
            if (mapButtons.contains(flowMapButton.getTag())) {
                flowMapWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(flowMapButton);
                if (++j == buttonsCount) {
                    flowMapDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                flowMapWrapper.setVisibility(View.GONE);
            }

            if (mapButtons.contains(windForecastButton.getTag())) {
                windForecastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(windForecastButton);
                if (++j == buttonsCount) {
                    windForecastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                windForecastWrapper.setVisibility(View.GONE);
            }

            if (mapButtons.contains(tempForecastButton.getTag())) {
                tempForecastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(tempForecastButton);
                if (++j == buttonsCount) {
                    tempForecastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                tempForecastWrapper.setVisibility(View.GONE);
            }

            if (mapButtons.contains(pressureForecastButton.getTag())) {
                pressureForecastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(pressureForecastButton);
                if (++j == buttonsCount) {
                    pressureForecastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                pressureForecastWrapper.setVisibility(View.GONE);
            }

            if (mapButtons.contains(windButton.getTag())) {
                windWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(windButton);
                if (++j == buttonsCount) {
                    windDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                windWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(liveWindButton.getTag())) {
                liveWindWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(liveWindButton);
                if (++j == buttonsCount) {
                    liveWindDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                liveWindWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(nowcastButton.getTag())) {
                nowcastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(nowcastButton);
                if (++j == buttonsCount) {
                    nowcastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                nowcastWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(radarButton.getTag())) {
                radarWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(radarButton);
                if (++j == buttonsCount) {
                    radarDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                radarWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(satButton.getTag())) {
                satWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(satButton);
                if (++j == buttonsCount) {
                    satDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                satWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(sstButton.getTag())) {
                sstWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(sstButton);
                if (++j == buttonsCount) {
                    sstDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                sstWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(favoritesButton.getTag())) {
                favoritesWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(favoritesButton);
                if (++j == buttonsCount) {
                    favoritesDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                favoritesWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(nauticalButton.getTag())) {
                nauticalWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(nauticalButton);
                if (++j == buttonsCount) {
                    nauticalDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                nauticalWrapper.setVisibility(View.GONE);
            }

            // The pinned order is now known, so the current mode's button can get its rounded
            // highlight.
            changeButtonColorOnTap(mode);
        } else {
            mapButtonsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Static hook to move the static slider from outside the fragment.
     */
    public static void updateSeekBarExternal(int progress) {
        mSeekBar.setProgress(progress);
    }

    /**
     * Shows the no-results dialog and tracks it in isInfoLoadedDialog. onSaveInstanceState stores
     * the flag, and showDialogs reopens the dialog after recreation.
     */
    private void showInfoLoadedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                "We couldn't find any wind information near where you searched.  Try entering a City, Zip, Postal Code, Lat/Lon, or Beach name.")
                .setTitle("No Results")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        // A new dialog is built each time; the dismiss and cancel listeners clear the flag
        // whichever way it closes.
        mInfoLoadedDialog = builder.create();
        mInfoLoadedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isInfoLoadedDialog = false;
            }
        });
        mInfoLoadedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isInfoLoadedDialog = false;
            }
        });
        // The flag is set after show, so it is true only while a dialog has actually been shown.
        mInfoLoadedDialog.show();
        isInfoLoadedDialog = true;
    }

    /**
     * Callback handed to UpdateOnsiteTask. A full onsite reply also refreshes the ads and redraws
     * the cluster items.
     */
    private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> reports) {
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
			/*
			 * Ad in menu should be asked to refresh after public report get.
			 */

            if (!isAdded() || getActivity() == null) {
                return;
            }

            // refreshAds itself skips calls closer than 20 seconds, so repeated replies do not
            // reload the ad each time.
            if (refreshAds) {
                refreshAds();
            }

            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }
            // This listener passes itself as the callback, so every loaded report reaches
            // onOnsiteReportLoaded and reclusters.
            updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager,
                    reports, clusterManager, onsiteReportsListener);
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void[]) null);
        }

        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet report) {
            insteadOfZoom();
            mSpotOnsiteAnimationLoaded = true;
        }
    };

	/**
	 * One search dialog is built on first use and reused. The shared search field is filled from
	 * mActionbarText, with the cursor at the end, or emptied.
	 */
	private void showSearchDialog() {
		if (mActionbarText != null) {
			mSearchView.setText(mActionbarText);
			mSearchView.setSelection(mSearchView.length());
		} else {
			mSearchView.setText("");
		}
		// The builder runs only once; later calls just re-attach the field and show the same
		// dialog.
		if (mSearchDialog == null) {
			AlertDialog.Builder searchDialogBuilder = new AlertDialog.Builder(getActivity());
			searchDialogBuilder.setView(mSearchView);
			// Neutral runs the search, negative asks for the device location, positive closes. The
			// positive button carries the Cancel label.
			searchDialogBuilder.setTitle(R.string.Search)
					.setCancelable(false)
					.setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							performSearch();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.my_location, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onLocationClicked();
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isSearchDialog = false;
						}
					});

			mSearchDialog = searchDialogBuilder.create();
			// The keyboard is forced up with the dialog so typing can start at once.
			mSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
				}
			});
			mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
		} else {
			mSearchDialog.setView(mSearchView);
		}
		mSearchDialog.show();
		// Set after show; it is cleared by Cancel, by performSearch, or after a location search
		// succeeds.
		isSearchDialog = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case 10:
				// The search dialog's request while it is flagged open; any other request with this
				// code is requestPermission's, whose listener PermissionRequestFragment calls. If no
				// location is available, the flag stays set, so the dialog is reopened on restore.
				if (isSearchDialog) {
					// Only the first permission result is checked; the request asks for one
					// permission.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Location location = LocationRequest.getProvidersLocation(getActivity());
						if (location != null) {
							// Locale.US keeps the decimal point, so the search term reads like
							// "12.500000,-3.250000" and runs as a coordinate search.
							mSearchView.setText(String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
							// The analytics value is the same point rounded to three decimals.
							AnalyticsHelper.getInstance().logSearchEvent(String.format("%.3f,%.3f", location.getLatitude(), location.getLongitude()), "Search_Dialog", getContext());
							performSearch();
							isSearchDialog = false;
						}
					}
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
		}
	}

	public void onLocationClicked() {
		// Request code 10 must match the case in onRequestPermissionsResult, which fills, logs and
		// runs the search once the result arrives.
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
	}

	/**
	 * Asks for a name and saves the current map. isOutside marks a call made when leaving the
	 * screen: the negative button then reads Discard, and both buttons notify mSaveMapListener.
	 */
	public void showSaveMapDialog(boolean isOutside) {
		this.isOutside = isOutside;
		// Without restored text the default name is "Map " plus a per-profile counter: profile 7
		// with "map_count7" at 2 proposes "Map 2", and a successful save raises the counter.
		if (mSaveMapText != null) {
			mSaveMapViewTxt.setText(mSaveMapText);
		} else {
			mSaveMapViewTxt.setText("");
			int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
			int mapCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count" + activeProfileId, 0);
			mSaveMapViewTxt.setText(getString(R.string.Map) + " " + mapCount);
		}
		mSaveMapViewTxt.setSelection(mSaveMapViewTxt.length());
		// The negative label is chosen per call because the dialog is built once but may be raised
		// from inside or outside.
		String nbText = isOutside ? getString(R.string.discard)
				: getString(R.string.cancel);
		if (mSaveMapDialog == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setView(mSaveMapLayout);
			alertDialogBuilder.setTitle(R.string.map_name)
					.setCancelable(false)
					.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Saving needs a network, a map and settings; offline only a toast is
							// shown, and the dialog still closes.
							if (Util.isNetworkConnected(getActivity())) {
								if (mMap != null && mSettings != null) {
									saveMap(mSaveMapViewTxt.getText().toString());
								}
							} else {
								Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
							}
							// Either choice counts as having dealt with the changed settings.
							sSettingsChanged = false;
							// The dialog is reused, so read the current call's flag from the field
							if (UniversalMapFragment.this.isOutside) {
								mSaveMapListener.onChoiceMade();
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton(nbText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sSettingsChanged = false;
							if (UniversalMapFragment.this.isOutside) {
								mSaveMapListener.onChoiceMade();
							}
							dialog.dismiss();
						}
					});
			mSaveMapDialog = alertDialogBuilder.create();
			mSaveMapDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSaveMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
			mSaveMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
		} else {
			// The existing dialog gets the field layout and the label for this call; getButton
			// returns the button here because the dialog was created and shown before.
			mSaveMapDialog.setView(mSaveMapLayout);
			mSaveMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(nbText);
		}
		mSaveMapDialog.show();
		isSaveMapDialog = true;
	}

	/**
	 * Reopens any dialog whose open flag was restored from saved state. setupMap calls it once the
	 * map exists.
	 */
	private void showDialogs() {
		if (isInfoLoadedDialog) {
			showInfoLoadedDialog();
		}
		if (isSearchDialog) {
			showSearchDialog();
		}
		if (isSaveMapDialog) {
			showSaveMapDialog(isOutside);
		}
	}

	/**
	 * The save-map listener is kept only if the activity implements it; showSaveMapDialog uses it
	 * only for leaving-screen saves.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ISaveMapDialogListener) {
			mSaveMapListener = (ISaveMapDialogListener) activity;
		}
		// Registered on attach and unregistered in onDetach, so the receiver lives exactly as long
		// as the attachment.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateAvailableFeaturesListener,
				new IntentFilter("WF_LOGIN_SUCCESS"));
	}

	@Override
	public void onDetach() {
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateAvailableFeaturesListener);
		super.onDetach();
	}

	/**
	 * Starts two disk cache loads. One clears the image cache after an app update; the other
	 * builds imageManager, which most drawing paths wait for.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears the image cache when the app's version code is newer than the stored one
		new InitDiskCacheTask(getActivity()) {
			@Override
			protected void onPostExecute(DiskLruImageCache cache) {
				if (getActivity() != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Both versions default to 1, so a missing stored version with version code 1
					// does not clear. A stored 1 with version code 5 clears the cache and stores
					// 5.
					int cacheVersion = 1;
					int storedVersion = preferences.getInt("storedVersion", 1);
					try {
						PackageInfo pInfo;
						pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
						cacheVersion = pInfo.versionCode;
					} catch (Exception e1) {
					}
					if (storedVersion < cacheVersion) {
						cache.clearCache();
						PreferenceManager.getDefaultSharedPreferences(getActivity())
								.edit()
								.putInt("storedVersion", cacheVersion)
								.commit();
					}
				}
			}
		}
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{getActivity()});
		// imageManager stays null until this completes. The map and animation view built in
		// onCreateView may therefore start without it.
		new InitDiskCacheTask(getActivity()) {
			@Override
			protected void onPostExecute(DiskLruImageCache cache) {
				imageManager = new ImageManager(cache, getActivity());
				imageManagerInitializated = true;
				// Data that arrived before the image manager was ready set shouldLoadData, and the
				// search is replayed here.
				if (shouldLoadData) {
					Log.d("REFRESHSEARCH ", "1487");
					refreshLastSearch();
				}
			}
		}
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{getActivity()});
	}

	/**
	 * The selected spot is restored here, before onCreateView refills the preview from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			lastSelectedSpot = (Spot) savedInstanceState.getParcelable("selectedSpot");
		}
	}

	/**
	 * Saves the open-dialog flags and typed texts, the settings and the selected spot. The texts
	 * are saved only while their dialog is open, matching how onCreateView reads them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("isInfoLoadedDialog", isInfoLoadedDialog);
		savedInstanceState.putBoolean("isSearchDialog", isSearchDialog);
		savedInstanceState.putBoolean("isSaveMapDialog", isSaveMapDialog);
		savedInstanceState.putBoolean("isOutside", isOutside);
		if (isSearchDialog && mSearchView != null) {
			savedInstanceState.putString("mActionbarText", mSearchView.getText().toString());
		}
		savedInstanceState.putSerializable("mSettings", mSettings);
		if (isSaveMapDialog && mSaveMapViewTxt != null) {
			savedInstanceState.putString("mSaveMapViewTxt", mSaveMapViewTxt.getText().toString());
		}
		savedInstanceState.putParcelable("selectedSpot", lastSelectedSpot);
		super.onSaveInstanceState(savedInstanceState);
	}

    /**
     * Builds the whole screen: mode and saved state, the map fragment, ads, mode buttons, model
     * label, slider and time buttons, preview, legend and bottom sheets. It ends by starting the
     * sea-surface date fetch and the polling setup of the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;

        // The result is not used; the availability check that matters runs again below once the
        // map fragment is added.
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The static mode is reloaded from preferences each time a view is created.
        mode = sharedPref.getInt("observation_map_mode", 0);

        // Mode 7 is never restored from preferences; it falls back to 0, and only the arguments
        // below can reopen it.
        if (mode == 7)
            mode = 0;
        // A new map opens in the mode its menu row asked for, stored as setMode stores it (the
        // refresh reads the stored mode); a re-created one keeps the stored mode.
        if (savedInstanceState == null && getArguments() != null) {
            mode = getArguments().getInt(MODE_KEY, mode);
            sharedPref.edit().putInt("observation_map_mode", mode).commit();
        }

        View v = inflater.inflate(R.layout.observation_fragment, container, false);

        // actionBarHolder comes from the parent fragment class; its logo and icon are hidden while
        // this screen builds.
        actionBarHolder.headerLogo.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);

        // The dialog views are inflated once per view and reused by every showSearchDialog and
        // showSaveMapDialog call.
        mSearchView = (EditText) inflater.inflate(R.layout.search_dialog, null);
        mSaveMapLayout = (RelativeLayout) inflater.inflate(R.layout.save_map_dialog, null);
        mSaveMapViewTxt = (EditText) mSaveMapLayout.findViewById(R.id.save_map_txt);

        // Restored flags let showDialogs reopen the same dialogs once the map is ready.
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

        // Fullscreen is applied in landscape only.
        if (!Util.isPortrait(getActivity()))
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cached radar tiles are dropped whenever the screen is built, so old frames are not
        // reused.
        Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR"));

        map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");

        /* Service for map update */
        autoRefreshIntent = new Intent(getActivity(), AutoUpdateService.class);
        // The Messenger wraps autoRefreshHandler, so each message from the service becomes a
        // refreshLastSearch on this fragment.
        autoRefreshIntent.putExtra("com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", new Messenger(autoRefreshHandler));

        emptyFavoritesView = v.findViewById(R.id.emptyListView);

        fixBackgroundRepeat(emptyFavoritesView);

        customAnimationView = (CustomAnimationView) v.findViewById(R.id.anim_view);

        // imageManager may still be null here; the DownloadFiles handler sets it on the animation
        // view again before playing.
        customAnimationView.setImageManager(imageManager);

        customAnimationView.setVisibility(View.GONE);

        // A saved map's centre and zoom overwrite the stored camera, so the options built below
        // open on it.
        if (sLoadSavedMap) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            e.putFloat("last_lat", (float) sSavedMap.getLat());
            e.putFloat("last_lon", (float) sSavedMap.getLon());
            e.putFloat("last_zoom", sSavedMap.getZoom());
            e.commit();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Missing values default to 0, so a first launch opens at latitude 0, longitude 0 and zoom
        // 0.
        LatLng latLng = new LatLng(sp.getFloat("last_lat", 0), sp.getFloat("last_lon", 0));
        GoogleMapOptions options = new GoogleMapOptions();
        options.camera(new CameraPosition(latLng, sp.getFloat("last_zoom", 0), sp.getFloat("last_tilt", 0), sp.getFloat("last_bearing", 0)));
        String map_type_pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");

        Log.d("map_type", "" + map_type_pref);

        // The stored map type is compared with the settings strings; an unmatched value leaves the
        // map fragment's default type.
        if (map_type_pref.equalsIgnoreCase(getString(R.string.settings_map_type_satellite))) {
            options.mapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (map_type_pref.equalsIgnoreCase(getString(R.string.settings_map_type_map))) {
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (map_type_pref.equalsIgnoreCase(getString(R.string.settings_map_type_terrain))) {
            options.mapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        // A new SupportMapFragment is added in the map container, and any fragment already there
        // is removed first, so a re-created view does not get two maps.
        mapFragment = SupportMapFragment.newInstance(options);
        Log.d("", "MultiFlipperMap in Universal  mapView = v.findViewById(R.id.MultiFlipperMap);");

        v.findViewById(R.id.MultiFlipperMap);

        Fragment prev = getFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (prev != null) {
            ft.remove(prev);
        }

        Log.d("", "MultiFlipperMap in Universal  ft.add(R.id.MultiFlipperMap, mapFragment)");

        ft.add(R.id.MultiFlipperMap, mapFragment).commit();
        // onMapReady delivers the map later, so mMap is still null here for a new fragment and
        // updateMapType returns at once.
        mapFragment.getMapAsync(this);
        updateMapType();
        /*
         * Check Google Play Services availability
         */
        if (mMap == null) {
            // Without usable Play services an error dialog is shown, and cancelling it closes the
            // activity.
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

        // Settings are built now if forced or not restored; setupMapDelayed rebuilds them again
        // once the map is ready.
        if (sLoadNewSettings || mSettings == null) {
            initSettings(getMode());
        }

        layout = (LinearLayout) v.findViewById(R.id.linearLayout);

        mBannerView = (AdManagerAdView) v.findViewById(R.id.Advertisement);
        mAdsView = (WebView) v.findViewById(R.id.PartnerAds);

        // show_ads "1" (the default) shows the ad area and requests a banner; any other value
        // hides the area.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1")) {
            layout.setVisibility(View.INVISIBLE);
        } else {
            layout.setVisibility(View.VISIBLE);
            mAdsView.setVisibility(View.VISIBLE);

            requestBanner();
        }

        mapWrapperLayout = (MapWrapperLayout) v.findViewById(R.id.map_relative_layout);

        mapTypeButton = (ConstraintLayout) v.findViewById(R.id.map_type_button);
        // The map type label and button both open the mode sheet.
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
        // Each mode button's view id is replaced by its mode number, so changeButtonColorOnTap can
        // find the tapped button by comparing ids with a mode.
        flowMapButton.setId(12);
        // Each mode button highlights itself, then switches the mode, which clears and reloads the
        // map.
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
        // Sea-surface mode needs a signed-in user; otherwise a dialog offers sign-in, which opens
        // the settings screen through fragmentLoader. Favourites and nautical buttons below use
        // the same gate.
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
        // Favourites need a signed-in user; the same sign-in dialog is shown otherwise.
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
        // Nautical charts need a signed-in user; the same sign-in dialog is shown otherwise.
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

        // Runs after every button, wrapper and divider is found, since it changes all of them.
        setUpMapButtons();

        mapTypeText = (TextView) v.findViewById(R.id.map_type_text);
        setMapTypeText(mode);
        mapTypeText.setOnClickListener(view -> {
            loadMapOptionsSheet();
        });

        mapModelText = (TextView) v.findViewById(R.id.map_model_text);
        mapModelTextLayout = (LinearLayout) v.findViewById(R.id.map_model_text_layout);
        // Tapping the model label opens the model picker in forecast modes and the profile sheet
        // in favourites. Both sheets are created at the end of this method, before any tap can
        // arrive.
        mapModelText.setOnClickListener(view -> {
            if (isForecastMode()) {
                showForecastModels();
            } else if (mode == 3) {
                profilesBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
            }
        });

        // Synchronized lists, because GetForecastMapTask clears and fills them on a worker thread
        // while the slider reads them on the main thread.
        modelNames = Collections.synchronizedList(new LinkedList<>());
        modelIds = Collections.synchronizedList(new LinkedList<>());
        validModelTimeSteps = Collections.synchronizedList(new LinkedList<>());
        validModelTimeStepLabels = Collections.synchronizedList(new LinkedList<>());
        validModelMetaLabels = Collections.synchronizedList(new LinkedList<>());

        selectedModelName = "";
        selectedModelId = "";
        activeModelTimeStep = "";
        forecastModels = new ArrayList<>();

        // In forecast modes the model lists saved in the settings replace the empty ones, so the
        // picker has entries before the first fetch.
        if (isForecastMode()) {
            if (mSettings != null && mSettings.getForecastIds() != null &&
                    mSettings.getForecastModel() != null &&
                    mSettings.getForecastModelObjects() != null) {
                modelIds = mSettings.getForecastIds();
                modelNames = mSettings.getForecastModel();
                forecastModels = mSettings.getForecastModelObjects();
            }
        }

        // Shows the current step's label, then moves the slider one step back and loads that step.
        // At step 0 the slider clamps -1 to 0, so step 0 is loaded again.
        stepBackButton = v.findViewById(R.id.step_back_button);
        stepBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (validModelTimeStepLabels != null) {
                    int currentTimeStep = mSeekBar.getProgress();

                    if (currentTimeStep < validModelTimeStepLabels.size()) {
                        if (currentTimeStep < validModelTimeStepLabels.size()) {
                            String step = validModelTimeStepLabels.get(currentTimeStep);
                            // Step labels look like "label (+6 hrs)": the part before "(" goes to
                            // the date label and the rest, without ")", to the sublabel as "+6
                            // hrs".
                            String[] components = step.split("\\(");
                            mDateTextView.setText(components[0]);
                            forecastDateSublabel.setText(components[1].replace(")", ""));
                        }

                        if (mSeekBar.getProgress() == currentTimeStep) {
                            mSeekBar.setProgress(currentTimeStep - 1);
                            setTimeModel(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        // Moves one step forward; at the last step the slider clamps the value, so the same step
        // is requested again.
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

        // Swiping the preview's handle dismisses the preview.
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
        // Tapping the preview opens the spot detail screen from the activity with request code
        // 555. onActivityResult handles that code by flying to the returned point.
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastSelectedSpot != null) {
                    Intent listIntent = new Intent(getActivity(), SpotDetailActivity.class);
                    listIntent.putExtra("key_spot_bundle", lastSelectedSpot);
                    listIntent.putExtra("KEY_PAGE", 0);
                    getActivity().startActivityForResult(listIntent, 555);
                }
            }
        });

        // Hidden until checkFeatures decides an upsell applies.
        upgradeLayout = (ConstraintLayout) v.findViewById(R.id.upsellStationLayout);
        upgradeLayout.setVisibility(View.GONE);

        // After recreation the restored spot refills and shows the preview.
        if (savedInstanceState != null) {
            if (lastSelectedSpot != null) {
                markerView.setVisibility(View.VISIBLE);
                SpotAdapter adapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
                adapter.fillView(markerView);
            }
        }

        // selectedModelName was reset to empty just above, so it always starts at the default
        // model.
        if (selectedModelName.equalsIgnoreCase("")) {
            selectedModelName = "Quicklook";
        }

        sliderWrapperLayout = (ConstraintLayout) v.findViewById(R.id.map_slider);

        // Made clickable, so touches on it are consumed while it is shown with the slider.
        blockerView = v.findViewById(R.id.blocker_view);
        blockerView.setFocusable(true);
        blockerView.setClickable(true);

        radarBottomLayout = v.findViewById(R.id.radarBottomLayout);
        radarTopLayout = v.findViewById(R.id.radarTopLayout);
        forecastDateSublabel = (TextView) v.findViewById(R.id.dateSublabel);

        // Initializes the maps library before bitmap descriptors and overlays are created; a
        // failure is only logged.
        if (isAdded() && getActivity() != null) {
            try {
                MapsInitializer.initialize(getActivity());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // The static time survives views; it is set from the current radar time only the first
        // time.
        if (currentDateValue == null) {
            currentDateValue = Utils.getCurrentRadarTimeValue();
        }

        playPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button);
        // Pauses when frames are playing or loading, otherwise starts playback. Playback resumes
        // loaded frames, or resets the slider and loads frames for the current camera through
        // onMapMoved.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A radar load is stopped by clearing isLoading; a satellite download keeps
                // isLoading set until DownloadFiles finishes, so that press changes nothing.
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
                        radarHandler.removeMessages(0);
                        isNotMoved = false;
                        playPauseButton.setImageResource(R.drawable.play_arrow_2);
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                    }
                } else {
                    // Starting playback needs a network; offline only a toast is shown.
                    if (!Util.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    customAnimationView.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.pause_fill);
                    isNotMoved = true;

                    // Frames already in memory are resumed; otherwise their memory is dropped and
                    // everything is reloaded.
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

        // The static label is rebound to this view. It shows the current frame time, or
        // "Loading..." when no time is known yet.
        mDateTextView = (TextView) v.findViewById(R.id.dateLabel);
        if (!customAnimationView.isPlaying() && currentDateValue != null) {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        } else if (!customAnimationView.isPlaying() && currentDateValue == null) {
            mDateTextView.setText("Loading...");
        } else {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }

        // The static date lists are created only once and shared by all views.
        if (dateStrings == null) {
            dateStrings = new ArrayList<>();
        }

        if (dateValues == null) {
            dateValues = new ArrayList<>();
        }

        // The static slider is rebound to this view, and the listener below is installed on it.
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

            // Slider position when the touch began; modes with nothing to scrub snap back to it.
            int originalPos;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled here; code that moves the slider calls setProgress
                // and gets no reaction.
                if (fromUser) {
                    // Radar: only the frame at the slider gets transparency 0, every other frame
                    // overlay 1. Stepping stops and the play icon returns; a position beyond the
                    // built frames snaps to 24.
                    if (mSettings.isRadar()) {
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
                        // Nothing to scrub, so the slider returns to where the touch began.
                        seekBar.setProgress(originalPos);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Map gestures are off while dragging, so a slip of the finger does not pan the
                // map; onStopTrackingTouch turns them back on.
                mMap.getUiSettings().setAllGesturesEnabled(false);
                if (!isLoading) {
                    playPauseButton.setImageResource(R.drawable.play_arrow_2);
                }
                originalPos = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Gestures return first; forecast modes then load the image for the step where the
                // slider stopped.
                mMap.getUiSettings().setAllGesturesEnabled(true);

                if (isForecastMode()) {
                    setTimeModel(seekBar.getProgress());
                }
            }
        });

        // The legend pager shares legendPages with its adapter; refreshLegend later changes that
        // list in place.
        rlLegend = (RelativeLayout) v.findViewById(R.id.rl_legend);
        legendPages = getLegendPages();

        ViewPager legendPager = (ViewPager) v.findViewById(R.id.pager_legend);
        legendAdapter = new LegendAdapter(legendPages);
        legendPager.setAdapter(legendAdapter);
        tabLayout = v.findViewById(R.id.tab_layout);
        // The tab strip acts as the pager's page indicator; refreshLegend hides it when there is
        // one page.
        tabLayout.setupWithViewPager(legendPager, true);

        lastSelectedMarker = null;

        upgradeButtonText = v.findViewById(R.id.upsellButtonText);

        upgradeButtonText.setPaintFlags(upgradeButtonText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Decides whether the upsell shows; it retries each second until the feature list is
        // stored.
        checkFeatures();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide keyboard at very beginning

        // Fetches the sea-surface date once per view; tile providers read the static result.
        GetSSTDate getSSTDate = new GetSSTDate();
        getSSTDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        // The map is not ready yet; setupMapDelayed checks every second and runs setupMap once it
        // is.
        setupMapDelayed(1000);

        // Bottom sheets are created once per view and shown on demand by the label and button
        // handlers.
        mapBottomSheet = new MapModeBottomSheetFragment();
        mapTypeBottomSheet = new MapTypeBottomSheetFragment();
        forecastModelBottomSheet = new ForecastModelBottomSheetFragment();
        profilesBottomSheetFragment = new ProfilesBottomSheetFragment();
        mapCustomizeBottomSheetFragment = new MapCustomizeFragment();

        return v;
    }


    public void showSignInUpgrade() {
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root, new SettingsFragment()).addToBackStack(null).commit();
    }

    /**
     * Shows the upsell, lifted above the slider when the slider is visible. At density 2 the
     * margins are 16 px on the left and 128 px at the bottom with the slider, or 28 px without.
     */
    private void showUpsellButtonWithSlider(Boolean addSlider) {
        if (upsellButtonShouldBeVisible) {
            float scale = requireContext().getResources().getDisplayMetrics().density;
            if (addSlider) {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) upgradeLayout.getLayoutParams();
                params.setMargins((int) (8 * scale), 0, 0, (int) (64 * scale));
                upgradeLayout.setLayoutParams(params);
                upgradeLayout.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) upgradeLayout.getLayoutParams();
                params.setMargins((int) (8 * scale), 0, 0, (int) (14 * scale)); // set margin at runtime
                upgradeLayout.setLayoutParams(params);
                upgradeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the screen's horizontal dpi over 160 rather than the display density: an xdpi of 320
     * gives factor 2, so 15 dp becomes 30 px.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources()
                .getDisplayMetrics()
                .xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    /**
     * Pads the map 15 dp on the left and 45 dp at the top so map controls and logo clear the
     * overlaid views.
     */
    public static void setPaddingForGoogleLogo(GoogleMap googleMap, Context context) {
        googleMap.setPadding(dpToPx(15, context), dpToPx(45, context), dpToPx(0, context), dpToPx(0, context));
    }

    public void showCustomizeOptions() {
        mapCustomizeBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
    }

    /**
     * Highlights the button whose id equals the mode (ids were set to mode numbers in
     * onCreateView) and resets the rest to transparent with a black tint.
     */
    private void changeButtonColorOnTap(int btnID) {
        if (pinnedButtons != null) {
            if (pinnedButtons.size() > 0) {
                for (int i = 0; i < pinnedButtons.size(); i++) {
                    ImageButton button = pinnedButtons.get(i);
                    if (button.getId() == btnID) {
                        // The selected button's shape follows its place in the bar: alone it is
                        // fully rounded, first rounded on top, last rounded at the bottom, and in
                        // between it gets a flat colour. With three pins, selecting the middle one
                        // gives the flat colour.
                        if (i == 0 || i == pinnedButtons.size() - 1) {
                            if (pinnedButtons.size() == 1) {
                                button.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_selected_map_button));
                            } else if (i == 0) {
                                button.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_selected_map_button_top));
                            } else if (i == pinnedButtons.size() - 1) {
                                button.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_selected_map_button_bottom));
                            } else {
                                button.setBackgroundColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
                            }
                        } else {
                            button.setBackgroundColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
                        }
                        button.setColorFilter(getResources().getColor(R.color.white));
                    } else {
                        button.setBackgroundColor(getResources().getColor(R.color.transparent));
                        button.setColorFilter(getResources().getColor(R.color.Black));
                    }
                }
            }
        }
    }

    /**
     * Loads the user's profiles, stores them in the settings, and labels the model text with the
     * active profile. A signed-in Favorites profile is labelled with the plain favourites text.
     */
    private void loadProfiles() {
        if (getContext() != null) {
            if (Util.isNetworkConnected(getContext())) {
                com.braravio.library.request.RequestManager.getInstance().getProfiles(getContext(), WFConfig.apiKey, RequestManager.getInstance(getContext()).getUser().getToken(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Profiles prof = (Profiles) msg.obj;
                        mProfiles = prof.getProfiles();
                        mSettings.setProfiles((ArrayList<Profile>) mProfiles);
                        int currenActiveProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
                        for (Profile item : mProfiles) {
                            if (currenActiveProfileId == item.getProfileID()) {
                                if (TextUtils.equals(item.getName(), getString(R.string.favorites)) && RequestManager.getInstance(getActivity()).isSignedIn()) {
                                    RequestManager.getInstance(getActivity()).getUser();
                                    mapModelTextLayout.setVisibility(View.VISIBLE);
                                    mapModelText.setText(R.string.favorites);
                                    activeProfileName = "Favorites";
                                } else {
                                    mapModelTextLayout.setVisibility(View.VISIBLE);
                                    mapModelText.setText(item.getName());
                                    activeProfileName = item.getName();
                                }
                                break;
                            }
                        }
                    }
                });
            } else {
                Toast.makeText(requireContext(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the radar service for its latest timestamps. On success it drops old frame overlays and
     * lists, parses the UTC times, and shows a single live radar tile overlay at the newest time
     * with the slider at its end; failures are ignored.
     */
    private void refreshRadar() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.radar_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RadarDatesService service = retrofit.create(RadarDatesService.class);
        Call<RadarDates> call = service.getLatestRadarDate(getResources().getString(R.string.radar_api_key), "SeamlessHSR");
        call.enqueue(new retrofit2.Callback<RadarDates>() {
            @Override
            public void onResponse(Call<RadarDates> call, Response<RadarDates> response) {
                RadarDates dates = response.body();
                if (dates != null) {
                    tileOverlays.clear();
                    dateStrings.clear();
                    dateValues.clear();
                    if (radarOverlayArray != null && radarOverlayArray.length > 0) {
                        for (int i = 0; i < radarOverlayArray.length; i++) {
                            radarOverlayArray[i].remove();

                        }
                    }
                    radarOverlayArray = null;
                    dateStrings = dates.getTimestamps();
                    TimeZone timeZone = TimeZone.getTimeZone("UTC");
                    // UTC ISO timestamps; one that fails to parse is skipped, so dateValues can
                    // end up shorter than dateStrings.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    format.setTimeZone(timeZone);
                    for (int j = 0; j < dateStrings.size(); j++) {
                        String item = dateStrings.get(j);
                        try {
                            Date valueDate = format.parse(item);
                            dateValues.add(valueDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The newest parsed time becomes current before trimming.
                    currentDateValue = dateValues.get(dateValues.size() - 1);
                    // More than 25 times keeps the last 24: 30 parsed keep entries 6 to 29, while
                    // exactly 25 are kept as they are.
                    if (dateValues.size() > 25) {
                        dateValues = new ArrayList<>(dateValues.subList(dateValues.size() - 24, dateValues.size()));
                    }

                    // One provider is reused across refreshes; its getDate reads the static
                    // current time, so tiles follow the slider instead of a fixed time.
                    if (customTileProvider == null) {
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
                        // The old overlay leaves the tracking list before its replacement is
                        // added, so clearOverlays sees each overlay once.
                        tileOverlays.remove(customTileOverlay);
                    }
                    if (customTileOverlay != null) {
                        customTileOverlay.remove();
                    }
                    customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
                    customTileOverlay.setTransparency(0);
                    tileOverlays.add(customTileOverlay);


                    // The slider ends at 24, the newest frame.
                    mSeekBar.setSecondaryProgress(24);
                    mSeekBar.setProgress(24);
                    mSeekBar.setMax(24);
                    if (mDateTextView != null && !dateValues.isEmpty()) {
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
                    }
                }
            }

            @Override
            public void onFailure(Call<RadarDates> call, Throwable t) {
            }
        });
    }

    /**
     * Called from the onResume loop only while a spot is selected; the reply goes through
     * spotLoadingListener and refreshes markers and preview.
     */
    private void autoRefresh() {
        int spotId = lastSelectedSpot.getSpotId();
        RequestManager.getInstance(getActivity()).getSpotById(spotId, spotLoadingListener);
    }

    /**
     * Draws the static radar or satellite layer for the current time. Radar mode (outside
     * satellite) fetches fresh radar times; otherwise a provider in mode 6 is reused or created
     * and its overlay added.
     */
    private void setRadarSstTile() {
        if (mMap == null) {
            return;
        }
        // The label shows the newest known frame even before tiles arrive.
        if (mDateTextView != null && !dateValues.isEmpty()) {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
        }

        if (Util.isNetworkConnected(getActivity())) {
            if (mSettings.isRadar() && mode != 6) {
                refreshRadar();
            } else {
                if (customTileProvider == null) {
                    customTileProvider = new CustomTileProvider(6, currentDateValue) {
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
                    customTileProvider.setMode(6);
                    tileOverlays.remove(customTileOverlay);
                }
                if (customTileOverlay != null) {
                    customTileOverlay.remove();
                }
                customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
                tileOverlays.add(customTileOverlay);
            }
        } else {
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies slider step value: the labels update, the matching time step becomes active and is
     * saved in the settings, and the forecast image is requested again. Steps without a label are
     * ignored.
     */
    private void setTimeModel(int value) {
        int index = value;

        if (index >= 0 && index < validModelMetaLabels.size()) {
        }

        if (index >= 0 && index < validModelTimeStepLabels.size()) {
            // labels look like "time (sublabel)"
            String rawStringFromValidTimes = validModelTimeStepLabels.get(index);
            String[] splitString = rawStringFromValidTimes.split("\\(");
            String label = splitString[0];
            mDateTextView.setText(label);
            forecastDateSublabel.setText(splitString[1].replace(")", ""));

            Log.d("index", "" + index);

            Log.d("index", "validModelTimeSteps=" + validModelTimeSteps.size());
            if (validModelTimeSteps != null && validModelTimeSteps.size() > 0) {
                if (index < validModelTimeSteps.size()) {
                    // An index past the time-step list uses the last step.
                    activeModelTimeStep = validModelTimeSteps.get(index);
                } else if (validModelTimeSteps.size() > 0) {
                    activeModelTimeStep = validModelTimeSteps.get(validModelTimeSteps.size() - 1);
                }
            }

            mSettings.setActiveModelTimeStep(activeModelTimeStep);
            if (getFMTask != null) {
                // Any running forecast fetch is cancelled before forceFMRefresh is asked for the
                // new step.
                getFMTask.cancel(true);
            }
            forceFMRefresh();
        }
        checkTimeModeIndex(index);
    }

    private void checkTimeModeIndex(int timeIndex) {
        int previousIndex = timeIndex - 1;
        if (timeIndex >= 0 && timeIndex < validModelTimeStepLabels.size()) {
            int maxVal = validModelTimeStepLabels.size();
            if (previousIndex >= 0) {
                maxVal = validModelTimeStepLabels.size();
            }
        }
    }

    /**
     * Sets the action bar for the map: logo instead of title, search shown, other buttons hidden.
     * It also installs handlers for search, report and save.
     */
    private void prepareActionBar() {
        if (actionBarHolder == null) {
            return;
        }
        actionBarHolder.title.setVisibility(View.GONE);
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
        actionBarHolder.progressBar.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.getInt("observation_map_mode", 0);
        if (mSettings != null && !mSettings.isWeatherStation() && !mSettings.isNowcastSpots() && !mSettings.isOnsiteReports()) {
            actionBarHolder.refresh.setVisibility(View.GONE);
        } else {
            actionBarHolder.refresh.setVisibility(View.GONE);
        }

        actionBarHolder.btnSearch.setVisibility(View.VISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.btnStar.setVisibility(View.GONE);
        actionBarHolder.btnReport.setVisibility(View.GONE);
        actionBarHolder.btnSettings.setVisibility(View.GONE);

        // Opens the search dialog unless it is already showing.
        actionBarHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchDialog == null) {
                    showSearchDialog();
                } else if (!mSearchDialog.isShowing()) {
                    showSearchDialog();
                }
            }
        });

        // Starts an onsite report at the user's position: the map's own location first, then a
        // last known provider location after a permission request. -1000, -1000 marks an unknown
        // position.
        actionBarHolder.btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap == null) {
                    return;
                }

                mLocation = null;
                if (mMap.isMyLocationEnabled()) {
                    mLocation = mMap.getMyLocation();
                }

                if (mLocation != null) {
                    double lat = mLocation.getLatitude();
                    double lon = mLocation.getLongitude();

                    startOnsiteReportActivity(lat, lon);
                } else if (mlocManager != null) {
                    requestPermission(new PermissionResultListener() {
                        @Override
                        public void onPermissionAllowed() {
                            Location providersLocation = getProvidersLocation();
                            if (providersLocation == null) {
                                startOnsiteReportActivity(-1000, -1000);
                            } else {
                                double lat = providersLocation.getLatitude();
                                double lon = providersLocation.getLongitude();
                                startOnsiteReportActivity(lat, lon);
                            }
                        }

                        @Override
                        public void onPermissionDenied() {
                            startOnsiteReportActivity(-1000, -1000);
                        }
                    }, Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    startOnsiteReportActivity(-1000, -1000);
                }
            }
        });

        actionBarHolder.btnStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveMapDialog(false);
            }
        });

        // A spot or onsite load still pending shows the spinner again.
        if (!mSpotOnsiteAnimationLoaded) {
            showProgressBar();
        }
    }

    // -1000 for both coordinates means the location is unknown
    private void startOnsiteReportActivity(double latitude, double longitude) {
        if (latitude == -1000 && longitude == -1000) {
            Toast.makeText(getActivity(), R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
        } else {
            // Request code 333 comes back to onActivityResult, which flies to the report and
            // switches to onsite mode.
            OnsiteReportActivity.startForResult(getActivity(), latitude, longitude, 333);
        }
    }

    /**
     * Flies to the given location at zoom 8. When the map's my-location layer is off or has no
     * fix, it asks for permission and uses the last known provider location instead.
     */
    private void moveToMyLocation(Location location) {
        if (mMap == null) {
            return;
        }
        if (!mMap.isMyLocationEnabled()) {
            requestPermissionAndMoveCamera();
            return;
        }
        if (mMap.getMyLocation() == null) {
            requestPermissionAndMoveCamera();
            return;
        }
        if (location == null) {
            return;
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
    }

    private void requestPermissionAndMoveCamera() {
        requestPermission(new PermissionResultListener() {
            @Override
            public void onPermissionAllowed() {
                Location location = getProvidersLocation();
                if (location != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
                }
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Tries the last known GPS location, then network, then passive; without the fine location
     * permission it returns null.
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
     * Puts the active profile's name in the action bar title. A signed-in Favorites profile
     * becomes "<username>'s Favorites", and an empty profile list shows the favourites text and
     * refreshes ads.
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
                    Profiles profiles = (Profiles) msg.obj;
                    // Without any profiles just use "favorites"
                    List<Profile> profilesList = profiles.getProfiles();
                    if (profilesList == null || profilesList.isEmpty()) {
                        actionBarHolder.title.setText(R.string.favorites);
                        if(refreshAds){
                            refreshAds();
                        }
                    } else {
                        for (Profile profile : profilesList) {
                            if (profileId != profile.getProfileID()) {
                                continue;
                            }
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
     * Picks how far back onsite reports go. Index 0, 1 and 2 mean 72, 48 and 24 hours; saveMap
     * turns the same index into 4320, 2880 or 1440 minutes, so choosing 48 hours stores 1 and
     * saves 2880.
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
                        preferences.edit()
                                .putInt("onsite_reports_duration", which)
                                .commit();
                        dialog.dismiss();

                        // A new duration reloads the map at once.
                        refreshLastSearch();
                    }
                })
                .show();
    }

    /**
     * Mode name sent with analytics events; modes 3 and 10 and unknown modes give an empty string.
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
        // Forecast modes start the auto-update service here; the system may refuse a start, which
        // is only logged.
        if (isForecastMode() && isAdded()) {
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

    /**
     * Resets the spinner, action bar and map view, applies the legend setting, and starts the
     * 30-second selected-spot refresh loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Removes any loop left from an earlier resume, so only one refresh loop runs.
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
            // Any error while applying the legend is ignored, leaving the legend as it was.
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
        // The runnable re-posts itself every delay ms; onStop and onDestroyView remove it.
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
        // The camera is saved on pause so onCreateView can rebuild it.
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
     * Retries every delay ms until onMapReady has set mMap, then builds settings and sets the map
     * up; with 1000 ms it checks once a second.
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
     * Removes each tracked overlay from the map and from the list in the same pass.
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
     * Rebuilds the nautical and sea-surface tile layers for the mode after removing every tracked
     * overlay. Only signed-in users get them, and offline only a toast is shown.
     */
    private void updateMapTiles() {
        clearOverlays();
        if (mMap != null && RequestManager.getInstance(getActivity()).isSignedIn()) {
            if (!Util.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            } else {
                String map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");
                // The nautical overlay preference adds charts in every mode; otherwise only mode
                // 10, or mode 11 with nautical on, gets them.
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

                // The method continues only if the overlay preference is "sst", or settings exist
                // and either have SST on or the mode is 7; otherwise it returns.
                if (!map_overlay.equalsIgnoreCase("sst") && (mSettings == null || !mSettings.isSst() && mode != 7)) {
                    return;
                }
                // The SST provider is built once. Its load listener holds the spinner until tiles
                // finish and spot loading is done as well.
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
     * Builds tile options for a named layer, filling the matching template per tile. An unknown
     * name returns a null URL, and a malformed URL does the same, which the tile provider treats
     * as no tile.
     */
    private TileOverlayOptions getTileOverlay(final String map_overlay, final int tileSize) {
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.tileProvider(new UrlTileProvider(tileSize, tileSize) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                String s = null;
                if (map_overlay.equalsIgnoreCase("nautical")) {
                    s = String.format("https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d", zoom - 2, y, x);
                } else if (map_overlay.equalsIgnoreCase("radar")) {
                    s = String.format("https://radar-tiles.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s", Utils.getFormattedRadarTimeString(currentDateValue), zoom, x, y, getResources().getString(R.string.radar_api_key));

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
        // Tiles appear without fading in.
        tileOverlayOptions.fadeIn(false);
        return tileOverlayOptions;
    }

    /**
     * Stops frame playback and downloads. The label returns to the newest frame, the slider to its
     * end, and the static overlay is removed; radar mode then fetches the latest radar times
     * again.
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
     * Linear search by spot id; null when the spot is not in spotList.
     */
    public Spot getSpotFromListById(int id) {
        for (Spot spot : spotList) {
            if (spot.getSpotId() == id) {
                return spot;
            }
        }
        return null;
    }


    /**
     * Adds the flow view at index 1 of the map wrapper, once per fragment. mMap is set last, and
     * setupMapDelayed is waiting for it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(overlayFlowView == null) {
            overlayFlowView = new FlowVizOverlayView(getContext());
            overlayFlowView.setLayout();
            mapWrapperLayout.addView(overlayFlowView,1);
        }
        mMap = googleMap;
    }

	/**
	 * Wires the ready map: location, UI settings, camera listeners, cluster manager and renderer,
	 * click handlers. Then it reopens restored dialogs and loads data.
	 */
	private void setupMap() {
		if (!isAdded()) {
			return;
		}
		Log.d("",
				"SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);");
		SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);
		if (mapFragment == null) {
			return;
		}
		// Outside a handed-over search the map is requested again; onMapReady only sets mMap a
		// second time.
		if (!fromSearch) {
			mapFragment.getMapAsync(this);
		}

		setMapLocation();

		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(true);

		// Camera listeners go in only now, so moves before setup do not start requests.
		mMap.setOnCameraIdleListener(this.cameraChangeListener);
		mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);

		// A new cluster manager per setup; the renderer reads the camera zoom to decide
		// clustering.
		clusterManager = new ClusterManager<OnsiteReportGet>(getActivity(), mMap);

		OnsiteReportsRenderer onsiteReportsRenderer = new OnsiteReportsRenderer(getActivity(),
				mMap, clusterManager);

		clusterManager.setRenderer(onsiteReportsRenderer);

		// In forecast modes a tap asks for the model values at the point and shows them as a
		// preview card; in every mode the open preview closes right away.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(final LatLng latLng) {
				if (isForecastMode()) {
					// A non-numeric model id stays -1.
					int idData = -1;
					try {
						idData = Integer.parseInt(selectedModelId);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// fetch the model values for the tapped point and show them as a spot preview
					modelDataByLatLonReuest = com.braravio.library.request
							.RequestManager.getInstance().getModelDataByLatLon(getActivity(), WFConfig.apiKey,
							latLng.latitude, latLng.longitude, idData, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									// Element 1 of the reply holds the wind data, as in the info
									// window path.
									final List<ModelData> modelDataList = (List<ModelData>) msg.obj;
									ModelData windModelData = modelDataList.get(1);
									if (windModelData != null && windModelData.getModelData() != null && !windModelData.getModelData().isEmpty()) {
										ArrayList<ModelDataObject> modelDataObjectArrayList = windModelData.getModelData();

										// The active step is rewritten in UTC and compared with
										// run times; with no match the first entry is used.
										SimpleDateFormat srcDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
										SimpleDateFormat srcDate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
										srcDate2.setTimeZone(TimeZone.getTimeZone("UTC"));

										try {
											String matchString = srcDate2.format(srcDate.parse(activeModelTimeStep));
											int i = 0;
											for (ModelDataObject mDO : modelDataObjectArrayList) {
												if (!mDO.getModel_run_time_utc().equals(matchString))
													i++;
												else
													break;
											}

											ModelDataObject modelDataObject = i < modelDataObjectArrayList.size() ?
													modelDataObjectArrayList.get(i) :
													modelDataObjectArrayList.get(0);

											double speed = modelDataObject.getWind_speed();
											String dir = modelDataObject.getWind_dir_text();

											SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM yyyy");
											String runTime = sdf.format(srcDate2.parse(modelDataObject.getModel_run_time_utc()));

											String desc = String.format("%s %s %s", windModelData.getModelName(), modelDataObject.getModel_run_name(), runTime);

											sdf = new SimpleDateFormat("E dd MMM h a");
											sdf.format(srcDate2.parse(modelDataObject.getModel_time_utc()));

											SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
											String speedUnit = mPrefs.getString("wind_speed_unit", "mph");

											// The tapped point becomes a synthetic spot of type -1
											// with no marker, so the preview and detail screen can
											// show it.
											lastSelectedSpot = new Spot();

											lastSelectedSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", latLng.latitude, latLng.longitude));
											lastSelectedSpot.setType(-1);
											lastSelectedSpot.setLatitude(latLng.latitude);
											lastSelectedSpot.setLongitude(latLng.longitude);
											lastSelectedSpot.setTimestampByString(modelDataObject.getModel_time_utc());
											lastSelectedSpot.setWindSpeedAvg(modelDataObject.getWind_speed());
											lastSelectedSpot.setWindDirectionDeg(modelDataObject.getWind_dir());
											lastSelectedSpot.setWindDirectionTxt(modelDataObject.getWind_dir_text());
											lastSelectedSpot.setAirTemp(modelDataObject.getTemperature());
											lastSelectedSpot.setWindDesc("");

											if (isAdded()) {
												SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
												spotAdapter.fillView(markerView);

												setSpotPreviewVisible(true);
											}
											if (isAdded() && getActivity() != null && getContext() != null) {
												SharedPreferences prefs = PreferenceManager
														.getDefaultSharedPreferences(getActivity());
												String mapType = prefs.getString("map_type", "satellite");

												AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(),
														getContext());
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
				// Runs before the reply, so the old preview closes and the reply slides in the new
				// one.
				setSpotPreviewVisible(false);
			}
		});
		// Posted: the ClusterManager's MarkerManager takes the map's click listeners on its own post.
		new Handler(Looper.getMainLooper()).post(() -> mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Onsite markers carry a snippet (the renderer always sets one), so they get the
				// cluster info window and go to the cluster manager.
				if (mMap != null && clusterManager != null
						&& marker.getSnippet() != null) {
					setCustomInfoWindowAdapter(true);
				}
				if (marker.getSnippet() != null) {
					return clusterManager.onMarkerClick(marker);
				}

				// Forecast markers just open their info window, which fetches its own data.
				if (isForecastMode()) {
					marker.showInfoWindow();
					return true;
				} else {
					// The previously selected marker's window is closed before a new spot is
					// shown.
					if (lastSelectedMarker != null) {
						lastSelectedMarker.hideInfoWindow();
					}

					Spot spot;

					// Spot markers carry the spot id as title. A non-numeric title or an unknown
					// id returns false, leaving the click to the map's default handling.
					try{
						spot = getSpotFromListById(Integer.parseInt(marker.getTitle()));
					} catch (NumberFormatException nfe){
						return false;
					}

					if (spot == null) {
						return false;
					}



					// With no direction text (empty or the text "null"), the spot is fetched again
					// and nowcastLoadingListener fills the preview. Otherwise the preview fills
					// now, the previous marker gets its plain icon back, and this one gets the
					// MarkerDrawable icon.
					if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
						RequestManager.getInstance(getActivity()).getSpotById(spot.getSpotId(), nowcastLoadingListener);
					} else {
						SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, spot);
						spotAdapter.fillView(markerView);

						if (lastSelectedSpot != null && (lastSelectedMarker != null && lastSelectedMarker.isVisible())) {
							try {
								lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
							} catch (IllegalArgumentException iae) {
								iae.printStackTrace();
							}
						}

						MarkerDrawable dr = new MarkerDrawable();
						Drawable drawable = dr.getDrawable(getActivity(), spot, true);
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) drawable).getBitmap()));
					}
					// Set once the previous marker has its plain icon back.
					lastSelectedSpot = spot;
					lastSelectedMarker = marker;

					// Upgrade cells are logged under a fixed name instead of the spot name.
					if (lastSelectedSpot.isUpgradeAvailable()) {
						AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", "Upgrade Cell", getContext());
					} else {
						AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(), getContext());
					}
					setSpotPreviewVisible(true);
					// The snippet is null on this path, so this returns true and the map's default
					// centering and info window are suppressed.
					return marker.getSnippet() == null || clusterManager.onMarkerClick(marker);
				}
			}
		}));

		// Tapping an onsite marker's window opens station detail with its numeric title and the
		// current mode; posted for the same reason as the marker listener.
		new Handler(Looper.getMainLooper()).post(() -> mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				int spotId;
				try {
					spotId = Integer.parseInt(marker.getTitle());
				} catch (NumberFormatException nfe){
					return;
				}

				if (marker.getSnippet() != null) {
					Intent intent;

					intent = new Intent(getActivity(), StationDetailActivity.class);
					intent.putExtra("_id", spotId);
					intent.putExtra("station_mode", mode);
					intent.setFlags(0x00020000);
					getActivity().startActivity(intent);
				}
			}
		}));

		// Runs on the first location fix only, since it unregisters itself. If no search state is
		// stored yet, it records "ZOOM" and flies to the user, so only a first launch centres on
		// the device.
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				mMap.setOnCameraIdleListener(cameraChangeListener);

				mMap.setOnMyLocationChangeListener(null);
				if (!isAdded())
					return;
				if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("search_type_state", null))) {
					PreferenceManager.getDefaultSharedPreferences(getActivity())
							.edit().putString("search_type_state", "ZOOM").commit();

					moveToMyLocation(location);
				}
			}
		});

		// In forecast modes the wrapper reserves 30 dp at the bottom for the slider.
		if(isForecastMode()) {
			mapWrapperLayout.init(mMap, Util.convertDpToPixel(30, getActivity()));
		} else {
			mapWrapperLayout.init(mMap, Util.convertDpToPixel(0, getActivity()));
		}

		// Dialogs, map type and data load run last, after every listener is in place.
		showDialogs();
		updateMapType();
		refreshLastSearch();
	}

	/**
	 * Asks for fine location and turns on the my-location layer when the map_location preference
	 * is "1". It does nothing while Android wants a rationale shown first, and marks the check
	 * done either way.
	 */
	private void setMapLocation() {
		if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}

		requestPermission(new PermissionResultListener() {
			@Override
			public void onPermissionAllowed() {
				mMap.setMyLocationEnabled("1".equalsIgnoreCase(PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString("map_location", "1")));
			}

			@Override
			public void onPermissionDenied() {
				Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
			}
		}, Manifest.permission.ACCESS_FINE_LOCATION);


		locationPermissionChecked = true;
	}

	private Spot currentSpotForInfoWindow() {
		if (isForecastMode()) {
			return forecastSpot;
		}

		return lastSelectedSpot;
	}
	/**
	 * true installs the cluster's info window (CustomClusterItem) and lets the map ask the
	 * cluster's marker manager for windows; false goes back to the forecast adapter.
	 */
	private void setCustomInfoWindowAdapter(boolean type) {
		if (type) {
			clusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					if (getActivity() != null)
						return new CustomClusterItem(getActivity(), marker);
					else
						return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}

			});
			mMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
		} else {
			mMap.setInfoWindowAdapter(forecastInfoWindowAdapter);
		}
	}

	/**
	 * Slides the preview in or out over 400 ms and returns early when it is already in the wanted
	 * state. Hiding restores the selected marker's plain icon and re-places the upsell; showing
	 * hides the upsell.
	 */
	private void setSpotPreviewVisible(boolean show) {
		Animation a = null;
		if (!show) {
			// Already hidden: only the upsell placement is refreshed.
			if (markerView.getVisibility() == View.GONE) {
				if (upsellButtonShouldBeVisible) {
					showUpsellButtonWithSlider(sliderWrapperLayout.getVisibility() == View.VISIBLE);
				}
				return;
			}

			a = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_out);
			markerView.setVisibility(View.GONE);

			if (upsellButtonShouldBeVisible) {
				showUpsellButtonWithSlider(sliderWrapperLayout.getVisibility() == View.VISIBLE);
			}

			if (lastSelectedSpot != null && (lastSelectedMarker != null && lastSelectedMarker.isVisible())) {
				try {
					lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}
		} else {
			if (markerView.getVisibility() == View.VISIBLE) {
				return;
			}

			a = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_in);
			markerView.setVisibility(View.VISIBLE);
			// the upsell is hidden while the preview is shown
			upgradeLayout.setVisibility(View.GONE);


		}
		a.setDuration(400);
		markerView.startAnimation(a);
	}

	/**
	 * Replaces spot markers with one forecast marker at the target and opens its window;
	 * updateForecastInfo makes the adapter fetch values for it.
	 */
	private void addForecastMarker(LatLng target) {
		clearMap(false);
		// add a marker at the passed location
		Marker marker = mMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_pdd_late))
				.position(target).title("ddd"));
		markerList.add(marker);
		updateForecastInfo = true;
		markerList.get(markerList.size() - 1).showInfoWindow();
	}

	@Override
	public void onStop() {
		Log.d("UniversalMapFragment", "onStop mode = " + mode);
		Log.d("CalvaRix", "Search activity is stopped");

		// The service and refresh loop run only while the fragment is started.
		getActivity().stopService(autoRefreshIntent);
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	/**
	 * Removes onsite cluster markers and items, spot markers and the selected marker. Tile
	 * overlays and the forecast image go only when clearOverlays is true; listener replies pass
	 * false so layers stay.
	 */
	private synchronized void clearMap(boolean clearOverlays) {
		if (clusterManager != null) {
			for (Marker m : clusterManager.getClusterMarkerCollection().getMarkers())
				m.remove();

			for (Marker m : clusterManager.getMarkerCollection().getMarkers())
				m.remove();

			for (Marker m : markerList)
				m.remove();

			clusterManager.clearItems();
		}

		spotList.clear();
		markerList.clear();
		if(lastSelectedMarker != null){
			lastSelectedMarker.remove();
		}
		if(clearOverlays) {
			clearOverlays();
			if (groundOverlay != null) {
				groundOverlay.remove();
				groundOverlay = null;
			}
		}
	}

	@Override
	public void showProgressBar() {
		if (!isAdded()){
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	@Override
	public void hideProgressBar() {
		if (!isAdded()){
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onSearchRequested() {
		performSearch();
	}

	/**
	 * Sends the typed text as a spot search; an empty field does nothing. The reply lands in
	 * spotLoadingListener, and the keyboard is hidden.
	 */
	private void performSearch() {
		if (mSearchView.getText().length() > 0) {
			showProgressBar();
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					infoProgress.setVisibility(View.VISIBLE);
				}
			});
			String searchTerm = mSearchView.getText().toString();
			RequestManager.getInstance(getActivity()).getSpotSetBySearch(searchTerm, 1, 1, 0, spotLoadingListener);

			isSearchDialog = false;
			mSpotOnsiteAnimationLoaded = false;
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		}
	}

	public void refreshAll() {
		refreshAds();
		refreshLastSearch();
	}
    /**
     * Holds the visible map bounds and zoom sent with spot and onsite requests.
     *
     * Visible bounds in degrees plus a zoom level derived from the camera.
     */
    private class MapInfoHolder {
        double zoom;
        double left;
        double top;
        double right;
        double bottom;
    }
	
	/**
	 * Reloads the ad at most once every 20 seconds: a call 15 s after the last one does nothing.
	 * Users who cannot toggle ads always get them; others follow show_ads, and an error shows
	 * them.
	 */
	public void refreshAds() {
		if (getActivity() != null) {			
			try {
				if ( (Math.abs(refreshAdTimeStamp - System.currentTimeMillis()/1000L)) > 20) {
					Log.d("CalvaRix", "refreshAds");
					refreshAdTimeStamp = System.currentTimeMillis()/1000L;
					boolean canToggleAds = false;
					try {
						canToggleAds = "true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!canToggleAds) {
						layout.setVisibility(View.VISIBLE);
						requestBanner();
						return;
					}
					if (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1")) {
						layout.setVisibility(View.VISIBLE);
						requestBanner();
					} else {
						layout.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (layout != null) {
					Log.d("Show Ads", "error getting show_ads parameter");
					layout.setVisibility(View.VISIBLE);
					requestBanner();
					Log.d("Show Ads", "true - 2");
				}
			}
		}
	}

    /**
     * Landscape loads with true, portrait with false. Nothing happens while the fragment is
     * detached, and errors are ignored.
     */
    private void requestBanner() {
		try {
			if(isAdded())
            {
                if (!Util.isPortrait(getActivity())) {
                    Log.d("CalvaRix", "Landscape");
                    loadPartnerAds(true);
                }else {
                    Log.d("LoadingCalvaRix", "Portrait");
                    loadPartnerAds(false);
                }
            }

		} catch (Exception e) {
		}
	}

	private void loadAdManager(Boolean required) {
		isAdded();
	}

	/**
	 * Loads the ad as HTML in the web view at 320 × 45. The cell background colour is passed as
	 * six hex digits, so 0xFF336699 becomes "#336699"; the layout's children are replaced by the
	 * web view.
	 */
	private void loadPartnerAds(Boolean required) {
		mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
		//The ad markup needs JavaScript
		mAdsView.getSettings().setJavaScriptEnabled(true);
		//Setup the default height and width of the ad
		Integer height = 45;
		Integer width = 320;

		String bkgColor  = String.format("#%06x", Integer.valueOf(ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0xffffff));
		String html_ads = Util.adManagerString(Util.bannerAdPa(requireContext(), true),width,height, bkgColor);
		layout.removeAllViews();
		layout.addView(mAdsView);

		mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url),html_ads,"text/html","UTF-8",null);
	}

	/**
	 * Cancels and forgets the spot request, forecast fetch, marker and onsite updates and legend
	 * download; safe to call when none are set.
	 */
	private void cancelRequests() {
		if (lastRequest != null) {
			lastRequest.cancel(true);
			lastRequest = null;
		}
		if (getFMTask != null) {
			getFMTask.cancel(true);
			getFMTask = null;
		}
		if (updateMarkersTask != null) {
			updateMarkersTask.cancel(true);
			updateMarkersTask = null;
		}
		if (updateOnsiteTask != null) {
			updateOnsiteTask.cancel(true);
			updateOnsiteTask = null;
		}
		if (downloadLegend != null) {
			downloadLegend.cancel();
			downloadLegend = null;
		}
	}

	/**
	 * Reloads everything the current mode shows: tiles, label and legend, then spots,
	 * radar/satellite, favourites or the forecast image. It does nothing until the map exists.
	 */
	public void refreshLastSearch(){
		if (mMap != null){
			showProgressBar();
			cancelRequests();

			if(isAdded() && getActivity() != null){
				updateMapTiles();
				setMapTypeText(mode);
				if (mSettings != null && mSettings.isLegend()) {
					if (mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || isForecastMode()) {
						rlLegend.setVisibility(View.VISIBLE);
						refreshLegend();
					}
				} else {
					rlLegend.setVisibility(View.GONE);
				}

				// The stored mode is read here instead of the static one; setMode and onCreateView
				// store it before a refresh.
				int m = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("observation_map_mode", 0);
				// Mode 0 always shows stations, whatever the settings say.
				if (m == 0 && mSettings != null) {
					mSettings.setWeatherStation(true);
				}
				if (mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())) {
					obtainSpots();
				}

				// Radar, satellite and mode 11 with satellite: any animation is stopped and the
				// static layer redrawn; the play button loads frames again.
				if (mSettings != null && ((mSettings.isRadar()) || m == 6 || (m == 11 && mSettings.isSatellite()))) {
					customAnimationView.pauseAnimation();
					playPauseButton.setImageResource(R.drawable.play_arrow_2);
					customAnimationView.setVisibility(View.GONE);
					setRadarControlsVisible(true);
					stopRadarSst();
					customAnimationView.clearAnimationFrameMemory();
					if (!mSettings.isRadar()) {
						setRadarSstTile();
					}
					hideProgressBar();
				} else if (m == 3) {
					shouldCenter = true;
					isCleared = false;
					if (activeProfileName != null && activeProfileName.length() > 1) {
						mapModelTextLayout.setVisibility(View.VISIBLE);
						mapModelText.setText(activeProfileName);
					}
					loadProfiles();
					infoProgress.setVisibility(View.VISIBLE);
					lastRequest = RequestManager.getInstance(getActivity()).getFavorites(allSpotsListener);
					mSpotOnsiteAnimationLoaded = false;
				} else if ((isForecastMode() && !isAutorefreshing) || m == 13) {
					forceFMRefresh();
				} else if (m == 7) {
					hideProgressBar();
				} else if (m == 11 && mSettings != null && mSettings.isSst()) {
					hideProgressBar();
				}

				// The upsell is placed above the slider when the slider is visible.
				int visibility = sliderWrapperLayout.getVisibility();
				boolean shouldShowUpgradeButton = visibility == View.VISIBLE;
				showUpsellButtonWithSlider(shouldShowUpgradeButton);
				isAutorefreshing = false;
			}
		}

	}

	/**
	 * Shows the legend when it is enabled and a layer with a legend is on, otherwise hides it.
	 */
	public void toggleLegend(){
		if (mSettings != null && mSettings.isLegend()) {
			if (mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || mode == 2 || mode == 12 || mode == 8 || mode == 9) {
				rlLegend.setVisibility(View.VISIBLE);
				refreshLegend();
			}
		} else {
			rlLegend.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the zoom buttons. The spacer between zoom and mode buttons is shown only when
	 * both are on, and the settings spacer goes only when neither is.
	 */
	public void toggleZoom(){
		if (mSettings != null && mSettings.isZoomButtons()) {

			zoomButtonsWrapper.setVisibility(View.VISIBLE);
			if (mSettings != null && mSettings.isMapButtons()) {
				zoomBottomMargin.setVisibility(View.VISIBLE);
			}
			settingsBottomMargin.setVisibility(View.VISIBLE);
		} else {
			zoomButtonsWrapper.setVisibility(View.GONE);
			zoomBottomMargin.setVisibility(View.GONE);
			if (mSettings == null || !mSettings.isMapButtons()) {
				settingsBottomMargin.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Same spacing rule as toggleZoom, seen from the mode buttons.
	 */
	public void toggleMapButtons(){
		if (mSettings != null && mSettings.isMapButtons()) {
			mapButtonsWrapper.setVisibility(View.VISIBLE);
			if (mSettings != null && mSettings.isZoomButtons()) {
				zoomBottomMargin.setVisibility(View.VISIBLE);
			}
		} else {
			mapButtonsWrapper.setVisibility(View.GONE);
			zoomBottomMargin.setVisibility(View.GONE);
			if (mSettings == null || !mSettings.isZoomButtons()) {
				settingsBottomMargin.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Spot request for the visible bounds, with 0 stations, 1 nowcast or 2 both, or a handed-over
	 * search. The response goes to allSpotsListener.
	 */
	private void makeSpotRequest(final int mode){
		// A handed-over text search runs performSearch; otherwise the stored coordinates are
		// searched around.
		if (fromSearch) {
			if(!searchText.equals("")){
				mSearchView.setText(searchText);
				fromSearch=false;
				performSearch();
			}else {
				Location l = new Location("");
				l.setLatitude(searchLat);
				l.setLongitude(searchLong);
				searchByLocation(l);
			}
		}else {

			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run () {
					infoProgress.setVisibility(View.VISIBLE);
				}
			});

			MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(),mMap.getCameraPosition());
			// A new request cycle starts, so its first response will clear the map.
			isCleared = false;
			lastRequest = RequestManager.getInstance(getActivity()).getSpotSetByZoomLevel(
					mode,
					String.valueOf(infoHolder.bottom),
					String.valueOf(infoHolder.left),
					String.valueOf(infoHolder.top),
					String.valueOf(infoHolder.right),
					String.valueOf(infoHolder.zoom),
					allSpotsListener);
			mSpotOnsiteAnimationLoaded = false;
		}
	}

	/**
	 * Chooses the spot request from the layers (stations and nowcast 2, nowcast 1, stations 0) and
	 * adds an onsite request once imageManager exists.
	 */
	private void obtainSpots() {
		if(mSettings.isWeatherStation() && mSettings.isNowcastSpots()){
			makeSpotRequest(2);
		}else if(mSettings.isNowcastSpots()){
			makeSpotRequest(1);
		}else if(mSettings.isWeatherStation()){
			makeSpotRequest(0);
		}

		if (mSettings.isOnsiteReports()) {
			// Set even when imageManager is missing, so onActivityCreated replays the search once
			// it is ready.
			shouldLoadData = true;

			if(imageManagerInitializated){
				isCleared = false;
				MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(),mMap.getCameraPosition());
				lastRequest = RequestManager.getInstance(getActivity()).getOnsiteReports(
						String.valueOf(infoHolder.bottom),
						String.valueOf(infoHolder.left),
						String.valueOf(infoHolder.top),
						String.valueOf(infoHolder.right),
						String.valueOf(infoHolder.zoom),
						imageManager,
						allSpotsListener
				);
				mSpotOnsiteAnimationLoaded = false;
			}
		}
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * Switches to a new mode: the layer flags are rewritten for it and saved, the mode is stored,
	 * pending work is cancelled, the map is cleared, and the screen is refreshed.
	 */
	public void setMode(int newMode) {
		UniversalMapFragment.mode = newMode;
		if (overlayFlowView !=null ) {
			overlayFlowView.clear();;
		}

		// Without settings, a fresh set is built for the new mode instead of editing flags.
		if(mSettings == null){
			initSettings(newMode);
		} else {
			// Each branch sets every layer flag, so layers a previous mode or the customize sheet
			// turned on are turned off. Mode 11 matches no branch and keeps its flags.
			if(mode == 0){
				//Weather Stations
				mSettings.setWeatherStation(true);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 1){
				//Onsite Reports
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(true);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 2){
				//Wind Forecast Map
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(true);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 12){
				//Wind Forecast Map
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(true);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 13){
				//Weather Stations
				mSettings.setWeatherStation(true);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 3){
				//Live Profiles
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 4){
				//Nowcast Spots
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(true);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 5){
				//Radar
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(true);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 6){
				//Satellite
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(true);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 7){
				//SST
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(true);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 8){
				//Temperature Forecast
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(true);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 9){
				//Pressure Forecast
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(true);
				mSettings.setNautical(false);
			} else if(mode == 10){
				// Mode Weather + Nautical
				mSettings.setWeatherStation(true);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(true);
			}

			// Stored as JSON; initSettings prefers these stored settings on later views.
			Gson gson = new Gson();
			String json = gson.toJson(mSettings);
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_settings", json).commit();
		}
		// Stored even when settings were null, because refreshLastSearch reads the stored mode.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("observation_map_mode", newMode).commit();
		cancelRequests();
		// Overlays go too, so no tiles or forecast image from the old mode remain.
		clearMap(true);
		prepareActionBar();
		changeButtonColorOnTap(newMode);
		setMapTypeText(newMode);
		prepareMapView();
		// Nulled before the preview hides, so setSpotPreviewVisible does not reset an icon on a
		// marker clearMap has removed.
		lastSelectedMarker = null;
		lastSelectedSpot = null;
		setSpotPreviewVisible(false);
		refreshLastSearch();
	}

    /**
     * Lets GetForecastMapTask start the area forecast fetch when its image URL is ready.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }

    /**
     * Puts the mode's name on the map type label; mode 0 and unknown modes show the wind map name.
     */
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


    /**
     * Builds the forecast steps of a model from the first run's start to the last run's end. It
     * fills the step times, the slider labels and the per-step run labels, and sets the slider's
     * range.
     */
    private void calcTimeStepsFromModelsRuns(ArrayList<ModelRuns> r, String timeZone, String initialDate) {
        int numRuns = r.size() - 1;
        String runStart = r.get(0).getStartTimeUtc();
        String runEnd = r.get(numRuns).getEndTimeUtc();

        Log.d("forecast map activity", runStart + "|" + runEnd);
        int timeStep = 3;
        // "-1" as the third argument uses a 3-hour step; otherwise the first run's own step is
        // used.
        if(initialDate.equalsIgnoreCase("-1")){
            timeStep = 3;
        }else {
            timeStep = r.get(0).getTimeStep();
        }

        final int RUN_TIME_STEP = timeStep;

        // Step times are written in the model's time zone and sent as the forecast date; labels
        // use the same zone.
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

        int runHours =0;
        if (start != null && end != null)
            runHours = hoursBetween(start, end);

        // Runs spanning 48 hours at a 3-hour step give 48/3 - 1 = 15, so 16 steps labelled "+0
        // hrs" to "+45 hrs"; an unparsable span gives none.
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
                validModelTimeStepLabels.add(sdfL.format(cal.getTime()) + " (+" + index * RUN_TIME_STEP + " hrs)");

                validModelTimeSteps.add(sdfS.format(cal.getTime()));

                // Picks the first run whose step count, plus prevNumRunsIndex, reaches the current
                // index, and labels the step with the model and run name and the day.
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

            // Slider range matches the labels: 16 labels give positions 0 to 15.
            mSeekBar.setSecondaryProgress(validModelTimeStepLabels.size() - 1);
            mSeekBar.setMax(validModelTimeStepLabels.size() - 1);
        }

    }



    /**
     * Locked with the bitmap swap in onImageDownloaded, so a bitmap recycled there is never drawn.
     */
    private synchronized boolean hasValidBitmap(Bitmap b) {
        return b != null && !b.isRecycled();
    }

    /**
     * Replaces the forecast ground overlay with the current bitmap, stretched over the bounds
     * visible now. It adds nautical layers first, then hides the spinner and refreshes ads.
     */
    private void setForecastImage() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (!isAdded()) return;

                synchronized (UniversalMapFragment.this) {
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                        groundOverlay = null;
                    }


                    float opacity;
                    final float alpha = 100.0f;
                    try {
                        // The stored value over 100 becomes the overlay's transparency; a stored
                        // 30 gives 0.3, and a failed read gives 0.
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

                        // zIndex 1 keeps the image above the nautical tiles, which use 0.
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
     * Requests a new forecast image for the current view. Bounds, centre and zoom are sent along
     * with the map size in dp; nothing happens offline, without a map, or while a fetch is already
     * running.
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
            // One fetch at a time; a running one keeps the bounds it started with.
            if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) return;

            // Flow map and live wind ask for the image without arrows, then chain
            // GetAreaForecastTask for the flow data.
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
     * Adds nautical charts once: any tracked tile overlay means layers are already there. Charts
     * appear when the forecast chart preference is 1, in mode 10, or in mode 11 with nautical on.
     */
    public void setExtMapLayers() {
        if (!tileOverlays.isEmpty()) return;
        // nautical charts
        boolean isNautical = (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("forecast_map_nautical_charts", "0")).intValue() == 1)
                || (mode == 10 || (mode == 11 && mSettings != null && mSettings.isNautical()));


        if (!isNautical) return;

        XYZUrlTileProvider tileProvider = new XYZUrlTileProvider(256, 256, "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d/{z}/{x}/{y}.png");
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

        // Radar controls are hidden unless radar or satellite is showing.
        if (mSettings != null && !mSettings.isRadar() &&
                (mode != 6)) {
            setRadarControlsVisible(false);
        }



        // Raster modes refresh ads; other modes hide the frame animation.
        if ((mSettings != null && mSettings.isRadar()) ||
                (mSettings != null && mSettings.isSst()) ||
                (mode == 6) ||
                (mode == 11 && mSettings != null && mSettings.isSatellite())) {
            refreshAds();

        } else {
            customAnimationView.setVisibility(View.GONE);
        }

        // Forecast modes show the slider with step buttons instead of play, and reserve 30 dp
        // under the map.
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
            // Outside forecast modes the model label hides, except in favourites, where it holds
            // the profile name; the forecast image is removed.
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

        // Forecast and nautical modes get their chart layers.
        if (isForecastMode() || mode == 10
                || (mode == 11 && mSettings != null && mSettings.isNautical())) {
            setExtMapLayers();
        }

        // The first time, location goes through setMapLocation. Later, if neither fine nor coarse
        // location is granted, it asks again and returns before the onsite report check.
        if (null != mMap) {

            if (!locationPermissionChecked)
                setMapLocation();
            else {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    setMapLocation();
                    return;
                }

                mMap.setMyLocationEnabled("1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1")));
            }

            // A pending report from the settings screen starts the report flow now.
            if (skipMap) {
                showOnsiteReportDialog();
            }

        }
    }

    /**
     * Applies the map type chosen in the preferences.
     */
    public void updateMapType() {

        // Changes the map type only when the stored type differs from the map's current one.
        if (null == mMap) return;
        String mapType = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("map_type", "satellite");
        if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_satellite)) && mMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        } else if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_map)) && mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_terrain)) && mMap.getMapType() != GoogleMap.MAP_TYPE_TERRAIN) {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }

    /**
     * Handles results: 1337 searches near a spot, 333 returns from an onsite report, 444 from
     * settings, 555 from spot detail. Each flies to the returned point or applies the changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Search magnifier glass result
        if (requestCode == 1337 && resultCode == 1) {
            // Result 1 from the search screen carries a spot id, which searchNearby centres on.
            searchNearby(data);
        }

        // Coming back by clicking pin/marker
        else if (requestCode == 333) {

            // The camera waits one second before flying to the report at zoom 8.
            if (resultCode == Activity.RESULT_OK && data != null) {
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

            // Settings can ask for the onsite report flow, or return changed settings to apply.
            if (resultCode == Activity.RESULT_OK && data != null) {

                // Return from onsite report map screen
                if (data.getBooleanExtra("onsite_report", false))
                    skipMap = true;

                    // Apply changes settings
                else if (data.getBooleanExtra("apply_changes", false)) {

                    // The old settings are kept to compare with the returned ones and their
                    // forecast model.
                    MapSettingsControl beforeChanges = mSettings;
                    mSettings = (MapSettingsControl) data.getSerializableExtra("settings_class");

                    // Apply settings
                    if (!mSettings.equals(beforeChanges)) {

                        sSettingsChanged = true;

                        // Load the settings fragment
                        if (mSettings.isLoadSettingsFragment()) {
                            // The flag is cleared before the settings screen opens, so it does not
                            // open twice.
                            mSettings.setLoadSettingsFragment(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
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
                                    // The model's position in the settings' id list selects id and
                                    // name from modelIds and modelNames; any failure falls back to
                                    // id -1 and the default name.
                                    if ((mSettings.getLastForecastId()) != null && mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
                                        int selectedPosition = mSettings.getForecastIds().indexOf((mSettings.getLastForecastId()));
                                        selectedModelId = modelIds.get(selectedPosition);
                                        selectedModelName = modelNames.get(selectedPosition);
                                    } else {
                                        selectedModelId = modelIds.get(0);
                                        selectedModelName = "Quicklook";
                                    }
                                } catch (Exception exception) {

                                    selectedModelId = "-1";
                                    selectedModelName = "Quicklook";
                                }

                                forceFMRefresh();
                            }

                            // Legend and overlay preferences are saved before the fragment is
                            // replaced, so the new one reads them.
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

        Log.d("onActivityResult", "true");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts an onsite report from the best known location, as the report button does. It clears
     * skipMap on every path, so the flow runs once.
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
     * Centres on a spot handed over in the intent. The id is reset to 0 in the activity's intent,
     * so the same search does not run again; an id of 0 or no intent returns false.
     */
    public boolean searchNearby(Intent data) {

        if (data == null)
            return false;

        int spotId = data.getIntExtra("_id", 0);
        if (spotId == 0)
            return false;

        data.putExtra("_id", 0);
        getActivity().setIntent(data);

        Spot spot = RequestManager.getInstance(getActivity()).getSpotById(spotId);

        Location location = new Location("gps");
        location.setLatitude(spot.getLatitude());
        location.setLongitude(spot.getLongitude());
        shouldCenter = true;
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == 4 ? 1 : 0, spotLoadingListener);
        mSpotOnsiteAnimationLoaded = false;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Stores a GPS search state and the point's coordinates as text.
        editor.putString("search_type_state", "GPS");
        editor.putString("search_parameter_lat", String.valueOf(location.getLatitude()));
        editor.putString("search_parameter_lon", String.valueOf(location.getLongitude()));
        editor.commit();
        showProgressBar();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.VISIBLE);
            }
        });

        return true;

    }

    /**
     * Requests spots around the location, nowcast spots in mode 4, and shows the spinner until
     * spotLoadingListener answers.
     */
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

    /**
     * Cancels requests and downloads, closes dialogs, and stops the refresh loop before the view
     * goes away.
     */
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

        handler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    /**
     * Reads the visible bounds for requests. Normally the zoom is sent plus 1 (5.0 becomes 6.0);
     * in landscape below zoom 2.12, the sides are swapped, top and bottom put in order, and the
     * zoom sent as is.
     */
    private MapInfoHolder getInfoHolder(Projection proj, CameraPosition cameraPosition) {

        MapInfoHolder mapInfoHolder = new MapInfoHolder();

        double leftLon = proj.getVisibleRegion().latLngBounds.southwest.longitude;
        double topLat = proj.getVisibleRegion().latLngBounds.northeast.latitude;
        double rightLon = proj.getVisibleRegion().latLngBounds.northeast.longitude;
        double bottomLat = proj.getVisibleRegion().latLngBounds.southwest.latitude;

        int orientation = getActivity().getResources().getConfiguration().orientation;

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

    /**
     * Re-creates the static radar layer from the shared provider at the current time.
     */
    private void refreshStaticRadarTile() {
        if (customTileProvider == null) {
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
            tileOverlays.remove(customTileOverlay);
        }
        if (customTileOverlay != null) {
            customTileOverlay.remove();
        }
        customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
        tileOverlays.add(customTileOverlay);
    }


    /**
     * Loads animation frames for the current camera. Radar adds one hidden overlay per time and
     * steps through them on radarHandler; satellite downloads frame images with DownloadFiles, and
     * their handler starts playback.
     */
    private void onMapMoved(CameraPosition cameraPosition) {
        customAnimationView.setVisibility(View.GONE);
        Log.d("AnimatedRadar", "touchEventTriggeredMapMovement");
        double lon = cameraPosition.target.longitude;
        double lat = cameraPosition.target.latitude;
        double mZoom = cameraPosition.zoom;
        Log.d("AnimatedRadar", "Requested Zoom: " + mZoom);
        String[] satellitePics = new String[]{};


        if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length; i++) {
                radarOverlayArray[i].remove();
            }
        }
        // One overlay slot per radar time.
        radarOverlayArray = new TileOverlay[dateValues.size()];
        if (customTileOverlay != null)
            customTileOverlay.setTransparency(0);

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
                radarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldBeVisible[0] == 1 && radarOverlayArray != null && customTileOverlay != null && dateValues.size() > 0) {
                            radarOverlayArray[counter[0]].setTransparency(0);
                            customTileOverlay.setTransparency(1);

                            // Frame 0 hides the last frame, closing the loop.
                            if (counter[0] > 0)
                                radarOverlayArray[counter[0] - 1].setTransparency(1);
                            else
                                radarOverlayArray[dateValues.size() - 1].setTransparency(1);
                            currentDateValue = dateValues.get(counter[0]);
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(counter[0])));
                        }

                        counter[0]++;

                        if (shouldBeVisible[0] == 1) {
                            mSeekBar.setSecondaryProgress(counter[0]);
                            mSeekBar.setProgress(counter[0]);
                        }
                        // After the last frame the counter wraps to 0, so playback loops.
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

            // A running download is cancelled, and this thread waits on its monitor until the
            // current file has finished. The replacement starts inside the same lock.
            if (downloadFiles != null && downloadFiles.running) {
                downloadFiles.cancel();
                isLoading = true;
                synchronized (downloadFiles) {
                    try {
                        while (downloadFiles.running) {
                            downloadFiles.wait();
                        }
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
     * true shows the radar slider with play and without step buttons or sublabel; false hides the
     * slider and its bars.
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
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<OnsiteReportGet>(new NonHierarchicalDistanceBasedAlgorithm<OnsiteReportGet>()));
    }


    /**
     * Builds default settings: the map type and onsite duration come from preferences, and the
     * mode's layer is switched on. It also resets the legend parameter preference to 0.
     */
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
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_parameter", 0).commit();
        String mMapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");
        int duration = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("onsite_reports_duration", 0);

        MapSettingsControl msc = new MapSettingsControl(mMapType, duration, overlayDefaultValue, mMapOverlayOpacity, modelNames);
        msc.setMode(mode);

        // Modes 0 and 10 show stations; modes not listed start with no layer on.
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


        // The nautical overlay preference turns nautical charts on for any mode.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("Nautical")) {
            msc.setNautical(true);
        }
        // With the legend preference on, the legend is enabled only when a layer with a legend is
        // on or the mode is a forecast one; for example satellite (6) returns without a legend.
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
     * Settings saved as JSON always win. Otherwise new ones are built when there are none, the
     * mode changed since the last build, or a rebuild was forced; a pending saved map supplies
     * them once.
     */
    private void initSettings(int modeOfTheMap) {
        if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null) != null) {
            mSettings = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null), MapSettingsControl.class);
        } else {
            if (mSettings == null || sPreviousMode != modeOfTheMap || sLoadNewSettings) {
                sPreviousMode = modeOfTheMap;
                sLoadNewSettings = false;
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
     * Bounds built from all four visible corners, so a tilted view is fully covered.
     */
    public boolean isVisibleArea(Marker m) {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        final VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
        builder.include(visibleRegion.farLeft).include(visibleRegion.farRight).include(visibleRegion.nearLeft).include(visibleRegion.nearRight);
        LatLngBounds bound = builder.build();
        return bound.contains(m.getPosition());
    }

    /**
     * Saves the current map to the active profile: centre, zoom, background, observation or
     * forecast mode, and the layers on. Only signed-in users are sent, and success raises the
     * profile's map counter.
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
            // Records the types of visible spot markers; markers are matched to spots by their
            // numeric title. With both nowcast and stations on, the station list replaces the
            // nowcast one.
            if (mSettings.isNowcastSpots()) {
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
            if (hasVisibleMarkers)
                overlays.put("markers", markers);

            if (mSettings.isOnsiteReports()) {
                JSONObject onSite = new JSONObject();
                // Duration index 0, 1 or 2 is saved as 4320, 2880 or 1440 minutes; other values
                // leave the offset out.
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
                // Without a chosen model the saved model id is "-1".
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

        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        HashMap<String, String> data = new HashMap<>();
        data.put("profile_id", "" + profileId);
        data.put("container_type_id", "Map");
        data.put("options", options.toString());

        data.put("name", title);
        if (RequestManager.getInstance(getActivity()).isSignedIn()) {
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
     * Loads a downloaded legend file, caches it, and makes it the only legend page with the tab
     * strip hidden.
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

    /**
     * Rebuilds the pages in place; tabs appear only with more than one page.
     */
    private void refreshLegend() {
        legendPages.clear();
        legendPages.addAll(getLegendPages());
        if (legendPages.size() == 1)
            tabLayout.setVisibility(View.GONE);
        else
            tabLayout.setVisibility(View.VISIBLE);
        legendAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the legend pages: forecast modes get the forecast legend, stations get spot, station
     * and marker pages (plus the forecast legend in live wind), and radar and sea surface get
     * their colour scales.
     */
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

            // The legend parameter preference is set before fetching, so getForecastLegendBitmap
            // picks the radar (4) or sea-surface (3) file.
            if (mSettings.isRadar()) {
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
     * Finds the legend image for the parameter and mode in the image cache, then on disk, and
     * otherwise starts a download and returns null. The download's handler then calls
     * cacheBitmapAndRefreshLegend.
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

        // The mode overrides the stored parameter, so forecast modes always get their own legend.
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
        // One file per legend, orientation and lowercased units, so a wind unit "KPH" is stored
        // under "kph".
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
            // Font 20 above density 1.5, else 16; the image is 20 px narrower than the screen and
            // 50 px high.
            int fontSize = getResources().getDisplayMetrics().density > 1.5 ? 20 : 16;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;


            String requestString = String.format(Locale.US, "https://api.legend-service.example/wxengine/rest/map/getLegend?legend=%s&width=%d&height=%d&units_wind=%s&color_bg=transparent&color_font=ffffff&font_size=%d&image_format=png&wf_token=%s", legendFileName, width - 20, 50, unitSpeed, fontSize, RequestManager.getInstance(getActivity()).getUser().getToken());
            // Radar uses a fixed image instead of a generated legend.
            if (legendFileName.equals(getString(R.string.radar_reflect))) {
                requestString = "https://cdn.legend-assets.example/assets/radar/radar-legend-320-transparent%402x.png";
            }


            new DownloadLegend(getActivity(), legendFileName, orientation, requestString, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Boolean m = msg.getData().getBoolean("message");
                    if (isAdded() && m) {
                        cacheBitmapAndRefreshLegend(savePath);
                    }
                }
            }).start();

        } catch (Exception e) {
            Log.e("UniversalMapFragment", "Something went null when loading the legend");
        }

        return null;

    }


    /**
     * Decides the upsell from the stored feature list and the user's member level. If the list is
     * not stored yet, it checks again every second.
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


                    // When feature "41" lists member levels that exclude the user's level, the
                    // first upsell text is shown and the scan stops.
                    if (feature.getId().equals("41")) {
                        if (feature.getMemberLevels() != null && !feature.getMemberLevels().isEmpty()) {
                            if (user.getMemberLevel() != null && !feature.getMemberLevels().contains(user.getMemberLevel())) {
                                moreInfo = false;
                                showUpsellButton("Get Pro & Plus Stations!");
                                upsellButtonShouldBeVisible = true;
                                break;
                            }
                        }
                    }

                    // Feature "11" with levels excluding the user's only flags the second text,
                    // shown after the scan.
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
     * Shows the upsell with the given text, lifted when the slider is visible; tapping it opens
     * sign-up.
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
    /**
     * Thread that downloads satellite or radar frames as numbered PNG files. It holds its own
     * monitor while running, so onMapMoved can wait for a cancelled run to end before starting
     * another; it reports through a main-thread handler.
     */
    public class DownloadFiles extends Thread {

        private volatile boolean running = true;
        private String urls[];

        public DownloadFiles(String[] strings) {
            urls = strings;
        }

        /**
         * Cancel only sets the flag; the running download ends after its current file.
         */
        public void cancel() {
            running = false;
            isLoading = false;
        }

        /**
         * Created with the thread object on the thread that builds it. onMapMoved builds it on the
         * main thread, so messages update views there.
         */
        private final Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                boolean downloadStatus = msg.getData().getBoolean("message");
                isLoading = false;
                if (isAdded()) {
                    hideProgressBar();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.GONE);
                        }
                    });


                    // Playback starts only after a full download, in radar or satellite, and while
                    // play is still wanted.
                    if (downloadStatus && (mSettings.isRadar() || mode == 6) && isNotMoved) {

                        if (customTileOverlay != null) {
                            customTileOverlay.setVisible(false);
                        }

                        setRadarControlsVisible(true);

                        customAnimationView.setVisibility(View.VISIBLE);
                        customAnimationView.setImageManager(imageManager);
                        String mode = mSettings.isRadar() ? "radar" : "satellite";
                        customAnimationView.loadAnimation(mode, 12);
                        customAnimationView.playAnimation();
                        playPauseButton.setImageResource(R.drawable.pause_fill);
                    }
                }
            }

        };

        private void threadMsg(boolean value) {
            Message msgObj = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("message", value);
            msgObj.setData(b);
            handler.sendMessage(msgObj);
        }

        @Override
        public void run() {
            synchronized (this) {

                // The loop body clears running at its end, so one pass is made unless the flag was
                // already false.
                while (running) {
                    // The frame folder is deleted and recreated, so no frame from an earlier view
                    // remains.
                    String storageDirectory = mSettings.isRadar() ?
                            "radar" : "satellite";

                    File deleteFolder = new File(CalvaRixApplication.getInstance()
                            .getExternalFilesDir(null) + "/Wind Alert/" + storageDirectory);
                    Utils.deleteRecursive(deleteFolder);
                    Utils.createWorkingDirectory(storageDirectory);

                    boolean failed = false;
                    File localDirectory = new File(CalvaRixApplication.getInstance()
                            .getExternalFilesDir(null), "/Wind Alert/" + storageDirectory);

                    for (int i = 0; i < urls.length; i++) {
                        if (running) {
                            Log.d("URLs in Array:", urls[i]);
                            HttpURLConnection connection = null;
                            InputStream input = null;
                            FileOutputStream output = null;
                            try {
                                URL url = new URL(urls[i]);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestMethod("GET");
                                connection.connect();

                                // expect HTTP 200 OK, so we don't mistakenly save error report
                                // instead of the file
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    Log.e(DownloadFiles.class.getSimpleName(),
                                            "status code: " + connection.getResponseCode() + ", "
                                                    + connection.getResponseMessage());
                                    failed = true;
                                    break;
                                }

                                // download the file
                                input = connection.getInputStream();
                                // create a new output stream for every file

                                if (!localDirectory.exists()) {
                                    localDirectory = new File(CalvaRixApplication.getInstance()
                                            .getExternalFilesDir(null), "Wind Alert/" +
                                            ((mSettings.isRadar()) ? "radar"
                                                    : "satellite"));
                                }

                                // Files are named by position, 0.png, 1.png and so on, the order
                                // the animation loads them in.
                                File outputLocalPath = new File(localDirectory, i + ".png");

                                output = new FileOutputStream(outputLocalPath);
                                byte data[] = new byte[1024];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                                input.close();
                                output.flush();
                                output.close();
                                mSeekBar.setSecondaryProgress(i);
                            } catch (MalformedURLException e) {
                                failed = true;
                                e.printStackTrace();
                                threadMsg(false);
                                break;
                            } catch (ProtocolException e) {
                                failed = true;
                                e.printStackTrace();
                                threadMsg(false);
                                break;
                            } catch (IOException e) {
                                failed = true;
                                e.printStackTrace();
                                // A full disk also gets an error dialog, posted to the main thread
                                // to show it there.
                                if ("No space left on device".equalsIgnoreCase(e.getMessage())) {
                                    // dialogs can only be shown from the main thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alertDialogBuilder =
                                                    new AlertDialog.Builder(getActivity());
                                            alertDialogBuilder.setTitle("Error");
                                            alertDialogBuilder.setMessage("Error downloading radar data.  " +
                                                    "There is no space left on your device.");
                                            alertDialogBuilder.setPositiveButton(R.string.yes, null);
                                            alertDialogBuilder.show();
                                        }
                                    });
                                }
                                threadMsg(false);
                                break;
                            } finally {
                                try {
                                    if (input != null) input.close();
                                } catch (IOException ignored) {
                                }
                                try {
                                    if (output != null) output.close();
                                } catch (IOException ignored) {
                                }
                                if (connection != null) connection.disconnect();
                            }

                        } else {
                            // Once cancelled, each remaining URL sends a false result and resets
                            // the download progress.
                            threadMsg(false);
                            mSeekBar.setSecondaryProgress(0);
                        }
                    }

                    running = false;

                    if (!failed) {
                        threadMsg(true);
                    }

                }

                // Wakes a waiting onMapMoved once the run is over.
                this.notify();

            }

        }

    }



    /**
     * Draws onsite reports as markers or clusters.
     */
    private class OnsiteReportsRenderer extends DefaultClusterRenderer<OnsiteReportGet> {

        public OnsiteReportsRenderer(Context context, GoogleMap map, ClusterManager<OnsiteReportGet> clusterManager) {
            super(context, map, clusterManager);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Clusters only groups of two or more below zoom 15: at 14.9 two reports cluster, at
            // 15 they show one by one.
            return shouldRenderAsCluster(cluster, mMap.getCameraPosition().zoom);
        }

        private boolean shouldRenderAsCluster(Cluster cluster, float zoom) {
            return cluster.getSize() > 1 && zoom < 15;
        }

        @Override
        protected void onBeforeClusterItemRendered(OnsiteReportGet item, MarkerOptions markerOptions) {
            // Title is the narrative with a full stop, plus the notes when there are any.
            String narrativeString = TextUtils.isEmpty(item.getNotes()) ?
                    String.format("%s.", item.getNarrative()) :
                    String.format("%s. %s", item.getNarrative(), item.getNotes());
            // The snippet is the local time plus a GMT offset, or empty, never null; the marker
            // click handler uses a non-null snippet to recognise onsite markers.
            String stampLocal = item.getTimestampLocal() == null ? ""
                    : item.getTimestampLocal() + " GMT" + Util.timeZone(item.getTimezone(), item.getCurrentLocalTime());
            markerOptions
                    .title(narrativeString)
                    .snippet(stampLocal)
                    .position(new LatLng(item.getLat(), item.getLon()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getMarkerBitmap()));
        }
    }


    /**
     * Fetches area forecast data for the view and hands it to the flow overlay. Parameters come in
     * the order centre latitude, centre longitude, zoom, width, height.
     */
    private class GetAreaForecastTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Check if the fragment is still attached to an activity
            if (!isAdded()) {
                return null; // Abort the task if the fragment is not attached
            }

            if (!isCancelled()) {

                // Run on the UI thread using a Handler
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.VISIBLE);
                    }
                });


                // Extract parameters
                String centerLat = params[0];
                String centerLon = params[1];
                String zoom = params[2];
                String width = params[3];
                String height = params[4];

                // Prepare the URL
                if (selectedModelId.equalsIgnoreCase("")) selectedModelId = "-1";
                if (mSettings != null && mSettings.getLastForecastId() != null) selectedModelId = mSettings.getLastForecastId();
                String model_id = selectedModelId;
                String active_model_timestep = mSettings.getActiveModelTimeStep();
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                String unit_wind = mSharedPreferences.getString("wind_speed_unit", "kph");
                String unit_temp = mSharedPreferences.getString("temperature_unit", "C");
                String urlString = "";

                // No active time step means there is nothing to ask for, and the task returns
                // null.
                if (active_model_timestep != null) {
                    String token = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                    urlString = "https://api.braravio.com/wxengine/rest/model/getAreaForecast?" +
                            "center_lat=" + centerLat +
                            "&center_lon=" + centerLon +
                            "&zoom=" + zoom +
                            "&width=" + width +
                            "&height=" + height +
                            "&model_id=" + model_id +
                            "&date=" + active_model_timestep.replace(" ", "%20") +
                            "&format=jsonp" +
                            "&wf_token=" + token +
                            "&units_temp=" + unit_temp +
                            "&units_wind=" + unit_wind +
                            "&type=1";
                    // the token is left out of the logged URL
                    Log.d("forecastMapActivity", "" + urlString.replace("&wf_token=" + token, ""));
                } else {
                    return null;
                }

                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    // Open connection
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // Read the response
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    reader.close();
                    return result.toString();
                } catch (Exception e) {
                    Log.e("GetAreaForecastTask", "Error fetching JSON", e);
                    return null;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (connection != null) connection.disconnect();
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Show the progress bar
            showProgressBar();
        }

        @Override
        protected void onCancelled() {
            Log.d("ForecastMap", "canceled");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            // Check if the fragment is still attached to an activity
            if (!isAdded() || isCancelled()) {
                return; // Return if the fragment is not attached or task was cancelled
            }

            // The reply is parsed as area_forecast[row][column][values]: [[[1.0,2.0]]] gives one
            // row with one cell of two values.
            try {
                if (result != null) {
                    // Parse result as JSON
                    JSONObject jsonResponse = new JSONObject(result);
                    JSONArray areaForecast = jsonResponse.getJSONArray("area_forecast");

                    // Initialize a List to store the data in the format: List<List<List<Double>>>
                    List<List<List<Double>>> forecastData = new ArrayList<>();

                    // Process the JSON data to fit into the List<List<List<Double>>> format
                    for (int i = 0; i < areaForecast.length(); i++) {
                        JSONArray row = areaForecast.getJSONArray(i);
                        List<List<Double>> rowData = new ArrayList<>();
                        for (int j = 0; j < row.length(); j++) {
                            JSONArray cell = row.getJSONArray(j);
                            List<Double> cellData = new ArrayList<>();
                            for (int k = 0; k < cell.length(); k++) {
                                cellData.add(cell.getDouble(k));
                            }
                            rowData.add(cellData);
                        }
                        forecastData.add(rowData);
                    }

                    // Log the processed data
                    Log.d("onPostExecute", "Area Forecast: " + forecastData.toString());

                    overlayFlowView.processAreaForecast(forecastData);
                } else {
                    Log.e("onPostExecute", "Result is null");
                }
            } catch (JSONException e) {
                Log.e("onPostExecute", "JSON parsing error", e);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Hide the progress bar and update the UI
                infoProgress.setVisibility(View.GONE);
                hideProgressBar();
            }
        }
    }

	/**
	 * Builds the forecast image URL for the view. It fetches the models available for the bounds,
	 * rebuilds the model and step lists, and settles the active step; onPostExecute then loads the
	 * image and chains the area fetch.
	 */
	private class GetForecastMapTask extends AsyncTask<String, Void, String> {

        private final OnTaskCompleted listener;
		private boolean hideArrows;

        /**
         * true sends zero wind arrows; flow and live wind pass true.
         */
        public GetForecastMapTask(boolean hideArrows, OnTaskCompleted listener){
            this.listener = listener;
			this.hideArrows = hideArrows;
        }

		@Override
		protected void onPreExecute() {
			showProgressBar();
		}

		@Override
		protected void onCancelled() {
			Log.d("ForecastMap","canceled");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					infoProgress.setVisibility(View.GONE);
				}
			});
		}

		@Override
		protected String doInBackground(String... urls) {
			if(!isAdded()){
				return null;
			}
			if (!isCancelled()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						infoProgress.setVisibility(View.VISIBLE);
					}
				});

				// Parameters come in the order centre, zoom, size in dp, then top, left, bottom,
				// right from forceFMRefresh.
				String centerLat = urls[0];
				String centerLon = urls[1];
				String zoom = urls[2];
				String width = urls[3];
				String height = urls[4];
				String lowerLeftLat = urls[5];
				String lowerLeftLon = urls[6];
				String upperRightLat = urls[7];
				String upperRightLon = urls[8];

				if (selectedModelId.equalsIgnoreCase("")) {
					selectedModelId = "-1";
				}

				if (mSettings != null) {
					if (mSettings.getLastForecastId() != null) {
						selectedModelId = mSettings.getLastForecastId();
					}
				}

				List<Models> modelsList = new ArrayList<Models>();

				// Blocks the worker thread until the model list for the bounds is fetched.
				GetAvailableModelsRequest.getAvailableModelsSync(CalvaRixApplication.getInstance(),
						modelsList, new String[] { WFConfig.apiKey, WFHelper.getInstance().getToken(CalvaRixApplication.getInstance()),
						"6", lowerLeftLat, lowerLeftLon, upperRightLat, upperRightLon });

				if (!isCancelled()) {
					if (!modelsList.isEmpty()) {
						modelNames.clear();
						modelIds.clear();
						forecastModels.clear();

						int i = 0;
						for (final Models m : modelsList) {
							if (!isCancelled()) {
								// The selected model, or the first model when none is chosen, sets
								// the time steps and the model label.
								if(selectedModelId.equalsIgnoreCase(m.getModelID()) || (selectedModelId.equalsIgnoreCase("-1") && i == 0)){
									calcTimeStepsFromModelsRuns(m.getModelRuns(), m.getLocalTimeZone(), m.getModelID());
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											mapModelTextLayout.setVisibility(View.VISIBLE);
											mapModelText.setText(m.getModelShortName());
										}
									});
								}
								modelIds.add(m.getModelID());
								modelNames.add(m.getModelName());

								forecastModels.add(m);

								i++;
							} else {
								return null;
							}
						}

						// The rebuilt lists go back into the settings, so the model picker and
						// later views have them.
						mSettings.setForecastModel(modelNames);
						mSettings.setForecastIds(modelIds);
						mSettings.setForecastModelObjects(forecastModels);
					}

					// Keep the active time step if it is still valid, otherwise fall back to the first one
					if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty()) {
						if (validModelTimeSteps.contains(activeModelTimeStep)) {
							mSettings.setActiveModelTimeStep(activeModelTimeStep);

						} else {
                            activeModelTimeStep = validModelTimeSteps.get(0);
                            mSettings.setActiveModelTimeStep(activeModelTimeStep);
						}
					}

					String modelId = selectedModelId;
					String timeStep = mSettings.getActiveModelTimeStep();

					SharedPreferences defaultPrefs = PreferenceManager
							.getDefaultSharedPreferences(CalvaRixApplication.getInstance());

					String wind_unit = defaultPrefs.getString("wind_speed_unit", "kph");
					String temp_unit = defaultPrefs.getString("temperature_unit", "C");
					int forMapParam = PreferenceManager
							.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt("forecast_map_parameter", 0);

					String type = "1";
					String ARROWS = "4";

					// The type code is 1 for the wind modes, 5 for temperature and 4 for pressure;
					// mode 11 follows its forecast flag.
					if (mode == 2 || mode == 12 || (mode == 11 && mSettings != null && mSettings.isWindforecast())){
						type = "1";
					}else if (mode == 8 || (mode == 11 && mSettings != null && mSettings.isTempforecast())){
						type = "5";
					}else if (mode == 9 || (mode == 11 && mSettings != null && mSettings.isPressureforecast())){
						type = "4";
					}

					if (timeStep != null) {

						String url = "https://api.braravio.com/wxengine/rest/map/getForecastMap"
								+ "?centerLat=" + centerLat
								+ "&centerLon=" + centerLon
								+ "&zoom=" + zoom
								+ "&width=" + width
								+ "&height=" + height
								+ "&model_id=" + modelId
								+ "&date=" + timeStep.replace(" ", "%20")
								+ "&image_format=png"
								+ "&wind_arrows="
								+ ((hideArrows) ? "0" : ARROWS)
								+ "&wind_arrow_radius=16"
								+ "&wf_token="
								+ WFHelper.getInstance().getToken(CalvaRixApplication.getInstance())
								+ "&display_legend=false"
								+ "&legend_border_color=000000"
								+ "&legend_round=16"
								+ "&legend_bg_color=ffffff"
								+ "&units_temp=" + temp_unit
								+ "&units_wind=" + wind_unit
								+ "&type=" + type;

						url += "&display_legend=false"
								+ "&legend_border_color=000000"
								+ "&legend_round=16"
								+ "&legend_bg_color=ffffff";

						// A wider view places the legend at the top left, 30 px shorter than the
						// height: height 400 gives length 370.
						if (Integer.valueOf(width) > Integer.valueOf(height)) {
							url += "&legend_ref_pt=topleft"
									+ "&legend_x=10"
									+ "&legend_label_side=left"
									+ "&legend_y=10"
									+ "&legend_length="
									+ (Integer.valueOf(height) - 30);
						} else {
							url += "&legend_ref_pt=topleft"
									+ "&legend_y=10"
									+ "&legend_x="
									+ ((Integer.valueOf(width) - (Integer.valueOf(width) - 100)) / 2);
						}

						// The token is masked before logging.
						Log.d("forecastMapActivity", "" + url.replaceAll("wf_token=[^&]*", "wf_token=***"));

						return url;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if(!isAdded()){
				return;
			}
			if (!isCancelled()) {
				// When the active step is in the list, both labels come from its entry; otherwise
				// the first label goes to the sublabel whole, and the first step becomes active.
				if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty() && activeModelTimeStep.length() > 0
						&& validModelTimeSteps.contains(activeModelTimeStep)
						&& validModelTimeStepLabels != null && !validModelTimeStepLabels.isEmpty()
						&& validModelMetaLabels != null && !validModelMetaLabels.isEmpty()) {

					int i = validModelTimeSteps.indexOf(activeModelTimeStep);

					if (i >= 0 && i < validModelTimeSteps.size()) {
						activeModelTimeStep = validModelTimeSteps.get(i);
					}

					if (i >= 0 && i < validModelTimeStepLabels.size()) {
						String[] str = validModelTimeStepLabels.get(i).split("\\(");
						forecastDateSublabel.setText(str[1].replace(")", ""));
					}

					if (i >= 0 && i < validModelMetaLabels.size()) {
						String[] str = validModelTimeStepLabels.get(i).split("\\(");
						mDateTextView.setText(str[0]);
					}

					checkTimeModeIndex(i);
				} else {
					if (!validModelTimeStepLabels.isEmpty()) {
						forecastDateSublabel.setText(validModelTimeStepLabels.get(0));

					}

					if (!validModelTimeSteps.isEmpty()) {
						activeModelTimeStep = validModelTimeSteps.get(0);
					}

					checkTimeModeIndex(0);
				}
				try {

					// The callback is set on the shared image manager, so the latest task's
					// callback receives the load events.
					imageManager.setCallback(new ImageManager.ImageManagerCallback() {

						@Override
						public void onImageLoaded(ImageView image) {
							hideProgressBar();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									infoProgress.setVisibility(View.GONE);
								}
							});


						}

						@Override
						public void onImageDownloaded(String fileName) {
							if(!isAdded()){
								return;
							}
							Log.d("onImageDownloaded", fileName);
							synchronized (UniversalMapFragment.this) {
								if (mGroundOverlayBitmap != null) {
									// The old bitmap is recycled under the fragment lock before
									// the cancel check, and hasValidBitmap rejects recycled
									// bitmaps, so setForecastImage never draws it.
									mGroundOverlayBitmap.recycle();
								}
							}

							if (GetForecastMapTask.this.isCancelled()) {
								return;
							}

							synchronized (UniversalMapFragment.this) {
								mGroundOverlayBitmap = imageManager.getBitmapFromDiskCache(result);
							}

							setForecastImage();
						}

						@Override
						public void onNullBitmap() {
							if(isAdded()){
							    if(GetForecastMapTask.this.isCancelled()){
							        return;
                                }

								hideProgressBar();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										infoProgress.setVisibility(View.GONE);
									}
								});
								// A missing bitmap is fetched again while online.
								if (RequestManager.getInstance(getActivity()).isOnline()) {

									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											forceFMRefresh();
										}
									});
								}
							}
						}
					});
					Log.d("onPostExecute", result.replaceAll("wf_token=[^&]*", "wf_token=***"));

					infoProgress.setVisibility(View.GONE);
					// The loaded image arrives through onImageDownloaded, which swaps the bitmap
					// and draws it.
					imageManager.loadImage(result);

                    if(this.listener != null) {
                        this.listener.onTaskCompleted(result);
                    }
				} catch (Exception e) {
					e.printStackTrace();
					hideProgressBar();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							infoProgress.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}


	/**
	 * Debounce after a camera move. It waits 750 ms and is cancelled if the map moves again; then
	 * it reloads data for the new view, saves the camera, and restarts the auto-update service
	 * where that applies.
	 */
	private class MapScrolledTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onCancelled(Long result) {
		}

		@Override
		protected Long doInBackground(String... arg0) {

			try {
				Thread.sleep(750);
			} catch (InterruptedException e) {
				e.printStackTrace();
				this.cancel(true);
			}

			// stop the auto-refresh service while the map moves, except in the forecast modes
			if (getActivity() != null) {
				// The auto-update service pauses while the map moves, except in forecast modes.
				if (mode != 2 && mode != 12 && mode != 8 && mode != 9) {
					getActivity().stopService(autoRefreshIntent);

				}
			}
			return (long) 0;
		}

		protected void onPostExecute(final Long result) {
			if(!isAdded() || getActivity() == null){
				return;
			}

			if (!isCancelled()) {
				double zoomLevel = mMap.getCameraPosition().zoom + 1.0;// +1 is so zoom level doesnt start at 0

				// only act when the camera position or zoom changed since last time
				if (oldPosition == null || !mMap.getCameraPosition().equals(oldPosition) || oldPositionZoom != zoomLevel) {
					oldPosition = mMap.getCameraPosition();
					oldPositionZoom = zoomLevel;
					Log.d("zoomLevel", String.valueOf(zoomLevel));

					// Raster modes redraw their static tile, and radar is left to the idle
					// listener.
					if (mode == 6 || mSettings.isRadar()|| (mode == 11 && mSettings != null && mSettings.isSatellite())){
						hideProgressBar();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								infoProgress.setVisibility(View.GONE);
							}
						});
						if(!mSettings.isRadar()) {
							setRadarSstTile();
						}
					}

					if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()) {
						obtainSpots();
					}

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sharedPreferences.edit();

					String searchType = sharedPreferences.getString("search_type_state", null);

					// A stored search state other than ZOOM turns into ZOOM once the user moves
					// the map.
					if(!TextUtils.equals(searchType, "ZOOM") && !TextUtils.isEmpty(searchType)) {
						editor.putString("search_type_state", "ZOOM");
					}
					editor.putInt("observation_map_mode", mode);
					editor.putFloat("last_lat", (float) oldPosition.target.latitude);
					editor.putFloat("last_lon", (float) oldPosition.target.longitude);
					editor.putFloat("last_bearing", (float) oldPosition.bearing);
					editor.putFloat("last_tilt", (float) oldPosition.tilt);
					editor.putFloat("last_zoom", (float) oldPosition.zoom);
					editor.commit();

				}

				// start the service/thread again if required
				if (mode != 2 && mode != 12 && mode != 8 && mode != 9 && mode != 5 && mode != 7 && !mSettings.isRadar()
						&& isAdded()) {
					try {
						getActivity().startService(autoRefreshIntent);
					}catch (SecurityException | IllegalStateException e){
						Log.d("WAService", "Service start not allowed right now");
						Log.w("WAService", e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Fetches the available sea-surface dates and keeps the first, with spaces encoded as %20. On
	 * failure the date stays empty.
	 */
	class GetSSTDate extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("CalvaRixSST", "test");
			HttpClient httpclient = new DefaultHttpClient();
			String response = "https://radar1.braravio.com/wxengine/rest/sst/getDates";
			String date = "";

			HttpGet request = new HttpGet(response);
			HttpResponse httpResponse = null;
			try {
				httpResponse = httpclient.execute(request);
				response = inputStreamToString(httpResponse.getEntity().getContent()).toString();

				Log.d("CalvaRixSST", response);

				JSONObject data = new JSONObject(response);
				date = data.getJSONArray("dates").getString(0).replace(" ", "%20");
				Log.d("CalvaRixSST", sstDate);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return date;
		}

		protected void onPostExecute(String result) {

			// Stored in the static sstDate that tile providers read; forecast modes then reload
			// the map.
			sstDate = result;
			if (isForecastMode() && mMap != null) {
				refreshLastSearch();
			}
		}

		private StringBuilder inputStreamToString(InputStream is) {
			String rLine = "";
			StringBuilder answer = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			try {
				while ((rLine = rd.readLine()) != null) {
					answer.append(rLine);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return answer;
		}
	}
}
