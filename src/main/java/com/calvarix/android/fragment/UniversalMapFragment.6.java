package com.calvarix.android.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.R;
import com.calvarix.android.RadarDatesService;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.RadarDates;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private static int mode;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    public MapSettingsControl mSettings;
    private String activeModelTimeStep;
    MapCustomizeFragment mapCustomizeBottomSheetFragment;
    private Location mLocation;
    private GoogleMap mMap;
    private LocationManager mlocManager;
    private AlertDialog mSearchDialog;
    private GetForecastMapTask getFMTask;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    private TextView date, title;
    private LinearLayout mapModelTextLayout;
    private TextView mapModelText;
    private ConstraintLayout upgradeLayout;
    private Boolean upsellButtonShouldBeVisible;
    private ArrayList<ImageButton> pinnedButtons;
    private boolean mSpotOnsiteAnimationLoaded = true;
    private static TextView mDateTextView;
    private static SeekBar mSeekBar;
    public static ArrayList<String> dateStrings;
    public static ArrayList<Date> dateValues;
    public static String sstDate = "";
    public static Date currentDateValue;
    private TextView forecastDateSublabel;
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    TileOverlay[] radarOverlayArray;
    public static String activeProfileName = null;
    private Spot lastSelectedSpot;
    private List<Profile> mProfiles;


    public void showSignInUpgrade() {
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root, new SettingsFragment()).addToBackStack(null).commit();
    }

    /**
     * upsellButtonShouldBeVisible must be set first, because a null Boolean throws on unboxing.
     * The bottom margin is 64 dp with the slider and 14 dp without it; at density 2.0 that is 128
     * px or 28 px. This method only shows the layout and never hides it.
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
     * The factor is xdpi divided by 160, and the result is rounded. For example, xdpi 320 gives
     * 2.0, so 15 dp becomes 30 px and 45 dp becomes 90 px.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources()
                .getDisplayMetrics()
                .xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    /**
     * The padding keeps 15 dp on the left and 45 dp at the top clear of map UI. The other two
     * edges get none.
     */
    public static void setPaddingForGoogleLogo(GoogleMap googleMap, Context context) {
        googleMap.setPadding(dpToPx(15, context), dpToPx(45, context), dpToPx(0, context), dpToPx(0, context));
    }

    public void showCustomizeOptions() {
        mapCustomizeBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
    }

    /**
     * The tapped button gets a selected background and a white tint. Every other button goes
     * transparent with a black tint. The first and last buttons use rounded drawables matching
     * their position, and a lone button uses the fully rounded one.
     */
    private void changeButtonColorOnTap(int btnID) {
        if (pinnedButtons != null) {
            if (pinnedButtons.size() > 0) {
                for (int i = 0; i < pinnedButtons.size(); i++) {
                    ImageButton button = pinnedButtons.get(i);
                    if (button.getId() == btnID) {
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
     * Nothing happens when the fragment has no context. The result arrives later through a Handler
     * bound to the calling thread's looper.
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
                        // The cast requires getProfiles to return an ArrayList.
                        mSettings.setProfiles((ArrayList<Profile>) mProfiles);
                        int currenActiveProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
                        for (Profile item : mProfiles) {
                            // Only the first profile whose ID matches the user's active profile is
                            // shown. For a signed-in user's favorites profile, activeProfileName
                            // is stored as the fixed name "Favorites", while the label shows the
                            // localized string.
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
                // A null body leaves every overlay, list and label untouched. Failures are also
                // ignored.
                RadarDates dates = response.body();
                if (dates != null) {
                    // dateStrings and dateValues must already be non-null when the first response
                    // arrives. Clearing dateStrings empties the old list object, which is then
                    // replaced by the response's list.
                    tileOverlays.clear();
                    dateStrings.clear();
                    dateValues.clear();
                    if (radarOverlayArray != null && radarOverlayArray.length > 0) {
                        for (int i = 0; i < radarOverlayArray.length - 1; i++) {
                            radarOverlayArray[i].remove();

                        }
                    }
                    radarOverlayArray = null;
                    dateStrings = dates.getTimestamps();
                    TimeZone timeZone = TimeZone.getTimeZone("UTC");
                    // The 'Z' is a quoted literal, so no zone is read from the text. Setting UTC
                    // here is what makes "…T12:00:00Z" parse as 12:00 UTC rather than local time.
                    // Entries that fail to parse are only logged, so dateValues can end up shorter
                    // than dateStrings.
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
                    // This is the newest parsed timestamp, taken before the list is trimmed. An
                    // empty or wholly unparseable timestamp list makes the index -1 and throws.
                    currentDateValue = dateValues.get(dateValues.size() - 1);
                    // With more than 25 dates, only the newest 24 are kept; for example, 30 dates
                    // keep indices 6 to 29. Exactly 25 dates are kept as they are.
                    if (dateValues.size() > 25) {
                        dateValues = new ArrayList<>(dateValues.subList(dateValues.size() - 24, dateValues.size()));
                    }

                    if (customTileProvider == null) {
                        // Both getDate and getSSTDate read the static fields when called, so later
                        // changes to currentDateValue or sstDate reach this provider without
                        // rebuilding it. Mode 5 is used for this path and 6 in setRadarSstTile.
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
                    // The previous overlay is taken off the map before the new one is added, so
                    // this fragment keeps one custom overlay on the map and in tileOverlays.
                    if (customTileOverlay != null) {
                        customTileOverlay.remove();
                    }
                    customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
                    // 0 means fully opaque in the Maps API.
                    customTileOverlay.setTransparency(0);
                    tileOverlays.add(customTileOverlay);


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

    private void autoRefresh() {
        // lastSelectedSpot must be non-null before this runs.
        String spotId = lastSelectedSpot.getSpotId();
        RequestManager.getInstance(getActivity()).getSpotById(spotId, spotLoadingListener);
    }

    /**
     * This does nothing until the map is ready. The radar path runs when radar is enabled and the
     * static mode is not 6; otherwise the sea-surface tile is shown in mode 6. When offline, only
     * a toast appears and the existing overlays stay.
     */
    private void setRadarSstTile() {
        if (mMap == null) {
            return;
        }
        // The label shows the newest known date before any refresh result comes back.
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
                // An index past the last time step falls back to the last one. An empty or null
                // list keeps the previous activeModelTimeStep.
                if (index < validModelTimeSteps.size()) {
                    activeModelTimeStep = validModelTimeSteps.get(index);
                } else if (validModelTimeSteps.size() > 0) {
                    activeModelTimeStep = validModelTimeSteps.get(validModelTimeSteps.size() - 1);
                }
            }

            mSettings.setActiveModelTimeStep(activeModelTimeStep);
            // Any pending forecast-map task is cancelled before a fresh one is forced.
            if (getFMTask != null) {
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
     * Only search stays visible. The report and star listeners are still attached to their hidden
     * buttons.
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

        actionBarHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog that is already open is not shown a second time.
                if (mSearchDialog == null) {
                    showSearchDialog();
                } else if (!mSearchDialog.isShowing()) {
                    showSearchDialog();
                }
            }
        });

        actionBarHolder.btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap == null) {
                    return;
                }

                // Location is read from the map's own my-location layer first. Without it, the
                // user is asked for fine-location permission and the providers' last location is
                // used. -1000 marks a location that could not be found.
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

        if (!mSpotOnsiteAnimationLoaded) {
            showProgressBar();
        }
    }

    // -1000 for both coordinates means the location is unknown
    private void startOnsiteReportActivity(double latitude, double longitude) {
        if (latitude == -1000 && longitude == -1000) {
            Toast.makeText(getActivity(), R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
        } else {
            OnsiteReportActivity.startForResult(getActivity(), latitude, longitude, 333);
        }
    }

    /**
     * If the my-location layer is off or has no fix yet, the permission path moves the camera
     * instead and the argument is ignored. Zoom 8 is used on both paths.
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
        // mMap must still be non-null when permission is granted. If no provider has a location,
        // the camera stays where it is.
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

}
