/*
 * Builds the screen for composing an onsite report at a fixed latitude and longitude. The wind and
 * temperature readings are held by the host activity through IAddOnsiteReport, and sibling editor
 * screens change them there. The wind and temperature buttons open AddWindFragment and
 * AddTemperatureFragment, seeded from the activity's values or from defaults. Posting gathers the
 * note, device identifiers and any updated readings into an OnsiteReportData, stores it locally
 * and sends it through RequestManager. When nothing has been set or loaded yet, a spot lookup by
 * location fills the activity's values through its *Silence setters. Wind is kept in metres per
 * second and temperature in Fahrenheit, and both are converted only for display and posting.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.calvarix.android.IAddOnsiteReport;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.data.Spot;
import com.calvarix.android.database.OnsiteReportsDAO;
import com.calvarix.android.request.PostOnsiteReportRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.sensor_recieve_data.SensorDevice;
import com.calvarix.android.widgets.CountingEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.TimeZone;

public class AddOnsiteReportFragment extends BaseFragment {

    /**
     * Keys for values written in onSaveInstanceState and read back in onCreateView; the "mWind"
     * and "mTemperature" flags use literal keys instead.
     */
    private static final String LAT_KEY = "key_lat";
    private static final String LON_KEY = "key_lon";
    private static final String SUCCESS_DIALOG_KEY = "key_success_dialog";

    /**
     * Keys for the activity's wind and temperature readings, saved so that a recreated view can
     * push them back into the activity.
     */
    private static final String WIND_AVG = "windAvg";
    private static final String GUST = "gust";
    private static final String DIRECTION = "direction";
    private static final String TEMPERATURE = "temperature";
    private IAddOnsiteReport iAddOnsiteReport;
    private String speedUnits;
    private CountingEditText postMessage;
    private double lat;
    private double lon;
    private boolean isCelsius;
    private DecimalFormat df;
    /**
     * Whether wind or temperature was marked updated when this view was created or restored; on
     * restore, these flags decide whether the saved readings override the activity's current ones.
     */
    private boolean mWind, mTemperature;
    private ProgressDialog progressDialog;
    private Dialog successDialog;
    /**
     * True while successDialog is on screen. It is saved with the state, and since onPause
     * dismisses the dialog, this flag is what lets a recreated view show it again.
     */
    private boolean isSuccessDialogShows = false;

    /**
     * Coordinates travel as arguments under keys separate from the saved-state keys; onCreateView
     * reads the arguments first and lets saved state override them.
     */
    public static AddOnsiteReportFragment instance(double lat, double lon) {
        AddOnsiteReportFragment fragment = new AddOnsiteReportFragment();
        Bundle args = new Bundle();
        args.putDouble("onsite_report_lat_key", lat);
        args.putDouble("onsite_report_lon_key", lon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Left null when the host does not implement the interface; in that case posting returns
        // at once and the editors open with default values.
        if (activity instanceof IAddOnsiteReport) {
            iAddOnsiteReport = (IAddOnsiteReport) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_onsite_report, container, false);

        // One dialog is shared by the spot lookup and by posting; it is non-cancelable, so it
        // stays up until a callback or onPause dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.retrieving_data));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Without arguments, lat and lon stay at 0.0 unless saved state supplies them.
        if (getArguments() != null) {
            lat = getArguments().getDouble("onsite_report_lat_key", 0.0);
            lon = getArguments().getDouble("onsite_report_lon_key", 0.0);
        }

        // Both buttons close the activity; "View on Map" also returns the coordinates with
        // RESULT_OK, so the caller can centre on the report.
        successDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Onsite Report")
                .setMessage("Your onsite report has successfully been submitted.")
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isSuccessDialogShows = false;
                        getActivity().finish();
                    }
                })
                .setNegativeButton("View on Map", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("onsite_report_lat_key", lat);
                        intent.putExtra("onsite_report_lon_key", lon);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        isSuccessDialogShows = false;
                        getActivity().finish();
                    }
                }).
                        create();

        hideProgressBar();

        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.quickAction.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText(R.string.onsite_report);
        actionBarHolder.progressBar.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String temperatureUnits = prefs.getString("temperature_unit", "C");
        speedUnits = prefs.getString("wind_speed_unit", "kph");

        // Any unit other than "C" is treated as Fahrenheit. Celsius shows whole degrees and
        // Fahrenheit one decimal, with '.' forced as the separator whatever the locale, so 71.46
        // shows as "71.5" in Fahrenheit and 21.9 shows as "22" in Celsius.
        isCelsius = TextUtils.equals(temperatureUnits, "C");
        df = new DecimalFormat((isCelsius) ? "0" : "0.0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);

        Button btnPost = (Button) view.findViewById(R.id.btnPost);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        Button btnWind = (Button) view.findViewById(R.id.btnAddWind);
        Button btnTemperature = (Button) view.findViewById(R.id.btnAddTemperature);
        postMessage = (CountingEditText) view.findViewById(R.id.postMessage);

        btnWind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (iAddOnsiteReport != null) {
                    // The activity's stored average and gust (in m/s) and its direction seed the
                    // wind editor.
                    replaceFragment(AddWindFragment.instance(iAddOnsiteReport.getAvg(), iAddOnsiteReport.getGust(), iAddOnsiteReport.getDirection()));
                } else {
                    // Defaults are 5 and 10 in the user's speed unit, converted to m/s, with a
                    // direction of 90 degrees.
                    replaceFragment(AddWindFragment.instance(getMps(5), getMps(10), 90));
                }
            }
        });

        btnTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (iAddOnsiteReport != null) {
                    // The activity stores Fahrenheit, while the editor takes the value in the
                    // display unit, so the value is converted only when Celsius is selected; a
                    // stored 50 °F opens as 10 °C.
                    double temp = !isCelsius ? iAddOnsiteReport.getTemperature() : Util.fahrenheitToCelsius(iAddOnsiteReport.getTemperature());
                    replaceFragment(AddTemperatureFragment.instance(temp, isCelsius));
                } else {
                    // The default is 1 °C expressed in the display unit, which is 33.8 in
                    // Fahrenheit.
                    double temp = !isCelsius ? Util.celsiusToFahrenheit(1.0) : 1.0;
                    replaceFragment(AddTemperatureFragment.instance(temp, isCelsius));
                }
            }
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (iAddOnsiteReport == null) {
                    return;
                }
                final String postStr = postMessage.getText();
                // A post needs at least one of three things: a note, an updated wind reading or an
                // updated temperature.
                if (TextUtils.isEmpty(postStr) && !iAddOnsiteReport.isWindUpdated() && !iAddOnsiteReport.isTemperatureUpdated()) {
                    Toast.makeText(getActivity(), "You should enter description or set wind or temperature.", Toast.LENGTH_LONG).show();
                    return;
                }
                progressDialog.setMessage("Posting Onsite Report...");
                progressDialog.show();

                SensorDevice sensorDevice = new SensorDevice();
                sensorDevice.fillInfo(getActivity());

                final OnsiteReportData data = new OnsiteReportData();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String activity = prefs.getString("primary_activity", "Fish");

                // Wind and temperature start as null, so only the readings the user actually
                // changed are filled in below.
                data
                        .setPrimaryActivity(activity)
                        .setLatitude(lat)
                        .setLongitude(lon)
                        .setNote(postStr)
                        .setTimestamp(Util.getUTCFormatDate(System.currentTimeMillis()))
                        .setTimezone(TimeZone.getDefault().getID())
                        .setUniqueId(sensorDevice.getUniqueIdentifier())
                        .setAppId(sensorDevice.getApplicationIdentifier())
                        .setGust(null)
                        .setAvg(null)
                        .setDirection(null)
                        .setTemperature(null);

                // The stored m/s values are converted to mph for the report; the direction is sent
                // unchanged.
                if (iAddOnsiteReport.isWindUpdated()) {
                    data.setDirection(iAddOnsiteReport.getDirection())
                            .setAvg((double) Util.mpsToMph(iAddOnsiteReport.getAvg()))
                            .setGust((double) Util.mpsToMph(iAddOnsiteReport.getGust()));
                }
                if (iAddOnsiteReport.isTemperatureUpdated()) {
                    // Temperature goes out as stored, in Fahrenheit.
                    data.setTemperature((double) iAddOnsiteReport.getTemperature());
                }

                // The report is inserted locally before the network call; on success, the stored
                // row is updated with the report the server returns.
                new OnsiteReportsDAO().insertReportAsync(data, null);
                RequestManager.getInstance(getActivity()).postOnsiteReport(data, new PostOnsiteReportRequest.IOnRequestPostedListener() {

                    @Override
                    public void onPostSuccess(OnsiteReportData report) {
                        new OnsiteReportsDAO().updateReportAsync(report);
                        // A success that arrives after the fragment is detached only updates the
                        // stored row.
                        if (!isAdded()) {
                            return;
                        }
                        progressDialog.dismiss();

                        successDialog.show();
                        isSuccessDialogShows = true;
                    }

                    @Override
                    public void onPostFailed(Exception e) {
                        // A failure shows the exception message only while the fragment is
                        // attached; appending "" turns a null message into the text "null".
                        if(isAdded()) {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), e.getMessage() + "", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // The labels show readings that already exist: the direction name, then average and gust
        // in the user's unit, truncated by the int cast, so a converted 15.7 shows as 15.
        if (iAddOnsiteReport != null) {
            if (iAddOnsiteReport.isWindUpdated()) {
                btnWind.setText(String.format("%s %d - %d %s", Util.getDirectionString(getActivity(), iAddOnsiteReport.getDirection()),
                        (int) ((Util.getSpeed(speedUnits, iAddOnsiteReport.getAvg()) * 10 / 10)),
                        (int) ((Util.getSpeed(speedUnits, iAddOnsiteReport.getGust()) * 10 / 10)), speedUnits));
            }
            if (iAddOnsiteReport.isTemperatureUpdated()) {
                btnTemperature.setText(String.format("%s °%s", df.format(isCelsius ? Util.fahrenheitToCelsius(iAddOnsiteReport.getTemperature()) : iAddOnsiteReport.getTemperature()), isCelsius ? "C" : "F"));
            }
        }
        // Saved coordinates replace the argument values, and the success dialog is shown again if
        // it was open when the state was saved.
        if (savedInstanceState != null) {
            isSuccessDialogShows = savedInstanceState.getBoolean(SUCCESS_DIALOG_KEY);
            lat = savedInstanceState.getDouble(LAT_KEY);
            lon = savedInstanceState.getDouble(LON_KEY);
            if (isSuccessDialogShows) {
                successDialog.show();
            }
            mWind = savedInstanceState.getBoolean("mWind");
            mTemperature = savedInstanceState.getBoolean("mTemperature");
            // When a reading had been updated, the saved values are written back into the
            // activity, falling back to its current value when a key is absent, and the labels are
            // refreshed.
            if (mWind || mTemperature) {
                if (mWind) {
                    iAddOnsiteReport.setAvg(savedInstanceState.getDouble(WIND_AVG, iAddOnsiteReport.getAvg()));
                    iAddOnsiteReport.setGust(savedInstanceState.getDouble(GUST, iAddOnsiteReport.getGust()));
                    iAddOnsiteReport.setDirection(savedInstanceState.getInt(DIRECTION, iAddOnsiteReport.getDirection()));
                    btnWind.setText(String.format("%s %d - %d %s", Util.getDirectionString(getActivity(), iAddOnsiteReport.getDirection()),
                            (int) ((Util.getSpeed(speedUnits, iAddOnsiteReport.getAvg()) * 10 / 10)),
                            (int) ((Util.getSpeed(speedUnits, iAddOnsiteReport.getGust()) * 10 / 10)), speedUnits));
                }
                if (mTemperature) {
                    iAddOnsiteReport.setTemperature(savedInstanceState.getDouble(TEMPERATURE, iAddOnsiteReport.getTemperature()));
                    btnTemperature.setText(String.format("%s °%s", df.format(isCelsius ? Util.fahrenheitToCelsius(iAddOnsiteReport.getTemperature()) : iAddOnsiteReport.getTemperature()), (isCelsius) ? "C" : "F"));
                }
            } else {
                // A spot lookup runs only if nothing was edited or loaded before, so recreating
                // the view does not overwrite values the user set.
                if (!iAddOnsiteReport.isTemperatureUpdated() && !iAddOnsiteReport.isWindUpdated() && !iAddOnsiteReport.isDataLoaded()) {
                    updateWeatherInfo();
                }
            }
        } else if (iAddOnsiteReport != null) {
            // On first creation, the flags record which readings the activity already holds as
            // updated, so a later restore writes them back.
            if (iAddOnsiteReport.isWindUpdated()) {
                mWind = true;
            }
            if (iAddOnsiteReport.isTemperatureUpdated()) {
                mTemperature = true;
            }
            if (!iAddOnsiteReport.isTemperatureUpdated() && !iAddOnsiteReport.isWindUpdated() && !iAddOnsiteReport.isDataLoaded()) {
                updateWeatherInfo();
            }
        }

        fixBackgroundRepeat(view);

        return view;
    }

    /**
     * Uses postMessage's window token, so the view must already be inflated.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(postMessage.getWindowToken(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SUCCESS_DIALOG_KEY, isSuccessDialogShows);
        outState.putDouble(LAT_KEY, lat);
        outState.putDouble(LON_KEY, lon);
        outState.putBoolean("mWind", mWind);
        outState.putBoolean("mTemperature", mTemperature);

        // The activity's current readings are saved so that onCreateView can restore them when
        // mWind or mTemperature is set.
        outState.putDouble(WIND_AVG, iAddOnsiteReport.getAvg());
        outState.putDouble(GUST, iAddOnsiteReport.getGust());
        outState.putInt(DIRECTION, iAddOnsiteReport.getDirection());
        outState.putDouble(TEMPERATURE, iAddOnsiteReport.getTemperature());

        super.onSaveInstanceState(outState);
    }

    /**
     * Converts a speed in the user's unit to m/s. Any unit not matched here, including the default
     * "kph", goes through kphToMps.
     */
    private double getMps(double speed) {
        if (TextUtils.equals(speedUnits, "mph"))
            return Util.mphToMps(speed);
        else if (TextUtils.equals(speedUnits, "mps"))
            return speed;
        else if (TextUtils.equals(speedUnits, "kts"))
            return Util.ktsToMps(speed);
        else if (TextUtils.equals(speedUnits, "lfm"))
            return Util.fpmToMps(speed);
        else
            return Util.kphToMps(speed);
    }

    @Override
    public void onPause() {
        // Open dialogs are dismissed so they do not outlive the window; isSuccessDialogShows is
        // left unchanged, so the restored view shows the success dialog again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (successDialog.isShowing()) {
            successDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Clearing the reference makes the spot callback, which checks for null, skip writing to
        // the activity.
        iAddOnsiteReport = null;
        super.onDetach();
    }

    /**
     * Fetches spots near lat/lon and copies their forecast into the activity as starting readings;
     * the progress dialog covers the request.
     */
    private void updateWeatherInfo() {
        progressDialog.show();
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(lat, lon, new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(List<Spot> spots) {
                if(!isAdded()) {
                    return;
                }
                if(spots != null && iAddOnsiteReport != null) {
                    // Each spot overwrites the values from the one before, so the last spot in the
                    // list wins. The average gets +0.5 and the gust is average × 1.2 + 0.5, both
                    // before conversion to m/s; an average of 10 gives 10.5 and 12.5.
                    for (Spot spot : spots) {
                        iAddOnsiteReport.setAvgSilence(getMps(spot.getWindSpeedAvg() + 0.5));
                        iAddOnsiteReport.setGustSilence(getMps(spot.getWindSpeedAvg() * 1.2 + 0.5));
                        iAddOnsiteReport.setDirectionSilence(spot.getWindDirectionDeg());
                        // The air temperature is truncated to an int and converted to Fahrenheit
                        // when Celsius is selected, before it is stored in the activity.
                        iAddOnsiteReport.setTemperatureSilence(isCelsius ? Util.celsiusToFahrenheit((int) spot.getAirTemp()) : (int) spot.getAirTemp());
                    }
                    // An empty list still marks the data as loaded, which stops later lookups; a
                    // null list leaves the flag unset, so the next created view tries again.
                    iAddOnsiteReport.setDataLoaded(true);
                }
                progressDialog.dismiss();
            }

            @Override
            public void onSpotMarkerLoaded(Spot spot) {

            }

            @Override
            public void onSpotLoadFailed() {
                if(isAdded()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onInfoLoaded(double[] boundary) {

            }
        });
    }
}
