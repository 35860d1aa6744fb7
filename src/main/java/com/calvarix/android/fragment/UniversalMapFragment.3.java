package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.R;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable,
        OnMapReadyCallback {
    private static final int HOURS_24 = 24;

    /**
     * Static, so it applies to every instance; checked after each batch of onsite reports.
     */
    public static boolean refreshAds = true;

    private static SeekBar mSeekBar;
    private static TextView mDateTextView;

    private static int mode;
    private boolean updateForecastInfo;

    FlowVizOverlayView overlayFlowView;

    private GoogleMap.InfoWindowAdapter forecastInfoWindowAdapter = new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            saveSpotBtnListener.setMarker(marker);
            mainTitle.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            windSpeed.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);
            mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

            int model;
            try {
                // Integer.parseInt throws NumberFormatException for null as well as for
                // non-numeric text, so both cases request model -1.
                model = Integer.parseInt(selectedModelId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                model = -1;
            }

            // We just need to request data if user tap on another model or
            // another place
            if (updateForecastInfo)
            {
                // Cancels the request for the previously tapped marker or model so a late reply
                // can't fill the window with stale data.
                if (modelDataByLatLonReuest != null)
                    modelDataByLatLonReuest.cancel(true);
                title.setText("");
                windSpeed.setText("");
                date.setText("");
                info.setText("");
                // Content stays hidden until the reply arrives; the handler then hides
                // infoProgress and shows it again.
                contentLayout.setVisibility(View.INVISIBLE);
                modelDataByLatLonReuest = com.braravio.library.request.RequestManager
                        .getInstance()
                        .getModelDataByLatLon(getActivity(), WFConfig.apiKey,
                                marker.getPosition().latitude,
                                marker.getPosition().longitude, model,
                                new Handler() {
                                    // Created on the thread running getInfoWindow, so
                                    // handleMessage runs on that thread's looper and may touch the
                                    // views directly.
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
                                        // The reply is expected to be a List holding the ModelData
                                        // at index 1. When that entry is null the progress is
                                        // hidden and the content shown, but the fields stay empty.
                                        List<?> data = (List<?>) msg.obj;
                                        ModelData modelData = (ModelData) data
                                                .get(1);
                                        if (modelData == null) {
                                            return;
                                        }
                                        ArrayList<ModelDataObject> mdowoApple = (ArrayList<ModelDataObject>) modelData
                                                .getModelData();
                                        title.setText(R.string.forecasted_wind);

                                        // formatter2 reads the step with the offset written in the
                                        // string, and formatter writes it back in UTC, so a step
                                        // such as "... 05:00:00-0700" becomes "... 12:00:00+0000"
                                        // and can be compared as text with
                                        // getModel_run_time_utc().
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
                                            // Linear search for the entry whose run time equals
                                            // the active step. If nothing matches, the index ends
                                            // equal to size() and the first entry is shown
                                            // instead.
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
                                            // The display formats have no time zone or locale set,
                                            // so they use the device defaults, while parsing goes
                                            // through the UTC formatter.
                                            String modelTimeUtc = sdfModelTimeUtc
                                                    .format(formatter
                                                            .parse(mdoApple
                                                                    .getModel_time_utc()));
                                            String modelTimeRunUtc = sdfModelRunTimeUtc
                                                    .format(formatter
                                                            .parse(mdoApple
                                                                    .getModel_run_time_utc()));
                                            String modelDescription = String
                                                    .format("%s %s %s",
                                                            modelData
                                                                    .getModelName(),
                                                            mdoApple.getModel_run_name(),
                                                            modelTimeRunUtc);

                                            SharedPreferences sp = PreferenceManager
                                                    .getDefaultSharedPreferences(CalvaRixApplication
                                                            .getInstance());
                                            String windSpeedUnit = sp
                                                    .getString(
                                                            "wind_speed_unit",
                                                            "mph");
                                            // String.format without a locale uses the default one,
                                            // so the separator may be a comma; 12.34 with unit
                                            // "mph" and text "NW" gives "12.3 mph NW". The unit is
                                            // only a label and the speed is not converted here.
                                            windSpeed
                                                    .setText(String
                                                            .format("%.1f %s %s",
                                                                    winSpeedApple,
                                                                    windSpeedUnit,
                                                                    directionTextApple));
                                            date.setText(modelTimeUtc);
                                            info.setText(modelDescription);

                                            forecastSpot = new Spot();
                                            // Locale.US keeps a dot separator whatever the device
                                            // locale, for example "(12.346,-7.891)".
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

                                        // Google Maps draws an info window as a static snapshot,
                                        // so new text only appears after hiding and re-showing it.
                                        // The flag is cleared first so the re-show, which calls
                                        // getInfoWindow again, doesn't start another request and
                                        // loop.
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
    private TextView title, date, info;
    /**
     * Static and set only by updateDateTextViewExternal, so every instance shares the last
     * selected date.
     */
    public static Date currentDateValue = null;
    public static ArrayList<Date> dateValues;
    private ImageButton windButton;
    private ImageButton satButton;
    private ImageButton radarButton;
    private ImageButton favoritesButton;
    private ImageButton sstButton;
    private ImageButton liveWindButton;
    private ImageButton nowcastButton;
    private ImageButton nauticalButton;
    private RelativeLayout windWrapper;
    private RelativeLayout satWrapper;
    private RelativeLayout radarWrapper;
    private RelativeLayout favoritesWrapper;
    private RelativeLayout sstWrapper;
    private RelativeLayout liveWindWrapper;
    private RelativeLayout nowcastWrapper;
    private RelativeLayout nauticalWrapper;
    private View windDivider;
    private View nowcastDivider;
    private View satDivider;
    private View radarDivider;
    private View favoritesDivider;
    private View sstDivider;
    private View liveWindDivider;
    private View nauticalDivider;

    private RelativeLayout tempForecastWrapper;
    private RelativeLayout windForecastWrapper;
    private RelativeLayout pressureForecastWrapper;
    private RelativeLayout flowMapWrapper;

    private View tempForecastDivider;
    private View windForecastDivider;
    private View pressureForecastDivider;
    private View flowMapDivider;

    private ImageButton windForecastButton;
    private ImageButton tempForecastButton;
    private ImageButton pressureForecastButton;
    private ImageButton flowMapButton;

    private Set<String> mapButtons;
    private ArrayList<ImageButton> pinnedButtons;
    private LinearLayout mapButtonsWrapper;

    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private ProgressBar infoProgress;
    private RelativeLayout contentLayout;
    private OnInfoWindowElemTouchListener saveSpotBtnListener;

    private boolean mSpotOnsiteAnimationLoaded = true;

    private boolean isInfoLoadedDialog;
    private AlertDialog mInfoLoadedDialog;
    private TextView windSpeed;
    private TextView mainTitle;

    private Spot forecastSpot;
    private UpdateOnsiteTask updateOnsiteTask;
    private AsyncTask modelDataByLatLonReuest;

    private ClusterManager<OnsiteReportGet> clusterManager;
    private ImageManager imageManager;

    public MapSettingsControl mSettings;

    private boolean mTileOvelayLoaded = true;
    private String selectedModelId;
    private String activeModelTimeStep;
    MapModeBottomSheetFragment mapBottomSheet;
    MapTypeBottomSheetFragment mapTypeBottomSheet;
    ForecastModelBottomSheetFragment forecastModelBottomSheet;

    private BroadcastReceiver updateAvailableFeaturesListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast re-runs checkFeatures().
            checkFeatures();
        }
    };

    public static UniversalMapFragment instance(int mode) {
        UniversalMapFragment fragment = new UniversalMapFragment();
        Bundle b = new Bundle();

        // A negative mode falls back to the saved "observation_map_mode" preference, or 0 when
        // none is saved.
        if (mode < 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
            mode = sp.getInt("observation_map_mode", 0);
        }
        b.putInt("mode_key", mode);
        fragment.setArguments(b);
        Log.d("INITWITHMODE ", ": " + mode);
        // mode is static, so every instance shares it and the most recently created fragment
        // decides it.
        UniversalMapFragment.mode = mode;
        // For modes 5 and 6 the shared seek bar is reset to HOURS_24 with no secondary progress,
        // but only when a view already created it.
        if (UniversalMapFragment.mode == 5 || UniversalMapFragment.mode == 6) {
            if (mSeekBar != null) {
                mSeekBar.setProgress(HOURS_24);
                mSeekBar.setSecondaryProgress(0);
            }
        }

        return fragment;
    }

    private Boolean isForecastMode()
    {
        // Mode 11 counts as forecast only while a wind, temperature or pressure forecast layer is
        // on. mSettings must be non-null then; for the other modes the short circuit never reads
        // it.
        return mode == 2
                || mode == 12
                || mode == 9
                || mode == 8
                || (mode == 11 && (mSettings.isWindforecast() || mSettings.isTempforecast() || mSettings.isPressureforecast()));
    }

    public static void updateDateTextViewExternal(int progress) {
        // Out-of-range progress is ignored. dateValues and mDateTextView must already be set.
        if (dateValues.size() <= progress) {
            return;
        }
        currentDateValue = dateValues.get(progress);
        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
    }

    /**
     * Integer division truncates toward zero, so 90 minutes gives 1 and minus 90 minutes gives -1.
     * The result is negative when date2 is earlier.
     */
    private static int hoursBetween(Date date1, Date date2) {
        return (int) ((date2.getTime() - date1.getTime()) / 3600000L);
    }

    private void loadMapOptionsSheet() {
        pauseFlowIfNeeded();
        // Showing a sheet that is already added would add it twice, so a repeated tap is ignored.
        // The flow animation is paused either way.
        if (!mapBottomSheet.isAdded()) {
            mapBottomSheet.show(getChildFragmentManager(), "bottom sheet message");
        }
    }

    private void pauseFlowIfNeeded() {
        if (overlayFlowView != null) {
            overlayFlowView.pause();
        }
    }

    public void resumeFlowIfNeeded() {
        // Pausing is unconditional, but resuming only happens in modes 12 and 13.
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

    public void setUpMapButtons() {
        int j = 0;

        // A null set, meaning nothing was ever saved, hides the whole bar. An empty set keeps the
        // bar visible with every wrapper gone.
        mapButtons = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("ButtonPins", null);

        if (pinnedButtons == null) {
            pinnedButtons = new ArrayList<>();
        } else {
            pinnedButtons.clear();
        }

        if (mapButtons != null) {
            // j counts matches in the fixed order below, and the divider of the match that reaches
            // this count is hidden. If the set holds a tag no button carries, the count is never
            // reached and every divider stays as it was.
            int buttonsCount = mapButtons.size();

            mapButtonsWrapper.setVisibility(View.VISIBLE);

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

            // Re-applies the highlight for the current mode now that pinnedButtons has been
            // rebuilt.
            changeButtonColorOnTap(mode);
        } else {
            mapButtonsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Requires mSeekBar to have been created by a view of this fragment.
     */
    public static void updateSeekBarExternal(int progress) {
        mSeekBar.setProgress(progress);
    }

    private void showInfoLoadedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the Ok button closes it; dialog.cancel() fires the cancel
        // listener and then the dismiss listener.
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
        mInfoLoadedDialog.show();
        // Stays true while the dialog is visible and is reset by either listener.
        isInfoLoadedDialog = true;
    }

    private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> reports) {
            // Progress is hidden only when the tile overlay has also finished loading.
            if (mTileOvelayLoaded) {
                hideProgressBar();
                // The infoProgress change is posted to the main looper so it runs on the UI thread
                // whatever thread delivers the reports.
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

            if (refreshAds) {
                refreshAds();
            }

            // The map is cleared only before the first batch of reports. Later batches are added
            // to the cluster manager without clearing.
            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }
            // A new task is built for each batch and gets this same listener, so the callbacks
            // below can fire again.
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
    private boolean isCleared;

}
