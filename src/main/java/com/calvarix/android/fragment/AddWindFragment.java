/*
 * Lets the user enter an on-site wind report. Average speed, gust and direction are edited with
 * plus/minus buttons and a 0–360 seek bar, shown in the unit chosen in preferences, and converted
 * back with getMps when Save hands them to the host activity through IAddOnsiteReport.
 * Alternatively, an external wind meter app is launched for a result. onActivityResult parses its
 * device and observation JSON, writeItemRecord summarises it into the shared OnsiteReportData and
 * stores it through OnsiteReportsDAO, and sendToServer uploads it on a background thread and
 * records the server's status message on the same report. avg, gust and direction are shared by
 * the click handlers, the saved state and the DAO callback.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.calvarix.android.IAddOnsiteReport;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.database.OnsiteReportsDAO;
import com.calvarix.android.sensor_recieve_data.AnemometerHolder;
import com.calvarix.android.sensor_recieve_data.DataEntity;
import com.calvarix.android.sensor_recieve_data.RecordData;
import com.calvarix.android.sensor_recieve_data.SensorDevice;
import com.calvarix.android.sensor_recieve_data.SummaryData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWindFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult for the wind meter and matched again in
     * onActivityResult.
     */
    public static final int WIND_METER_REQUEST = 2000;

    private static final String AVG_KEY = "avg_key";
    private static final String GUST_KEY = "gust_key";
    private static final String DIR_KEY = "dir_key";

    /**
     * Bounds the plus and minus handlers clamp to, in whole display units.
     */
    private static final int WIND_MAX = 200;
    private static final int WIND_MIN = 0;

    /**
     * avg and gust are held in the display unit chosen in preferences, not the stored unit;
     * direction is in degrees as shown on the seek bar.
     */
    private double avg;
    private double gust;
    private int direction;

    TextView tvSpeed;
    TextView tvGust;

    RelativeLayout speedMinus;
    RelativeLayout gustMinus;
    RelativeLayout speedPlus;
    RelativeLayout gustPlus;

    SeekBar directionSeekBar;
    TextView directionTv;

    private IAddOnsiteReport iAddOnsiteReport;
    /**
     * Single report object that writeItemRecord fills and inserts, and that sendToServer later
     * updates from its worker thread.
     */
    private final OnsiteReportData data = new OnsiteReportData();
    private String speedUnits;

    /**
     * Set from the wind meter result and cleared by writeItemRecord once a local reference has
     * been passed to the upload.
     */
    private ArrayList<RecordData> windDataArray;
    private SensorDevice device;
    /**
     * Compared with one fixed string to choose magnetic or true direction.
     */
    private String magneticDeclination;


    /**
     * Arguments are converted by getSpeed when the view is first created, so callers pass
     * unconverted values.
     */
    public static AddWindFragment instance(final double avg, final double gust, final int direction) {
        final AddWindFragment instance = new AddWindFragment();
        final Bundle bundle = new Bundle();
        bundle.putDouble(AVG_KEY, avg);
        bundle.putDouble(GUST_KEY, gust);
        bundle.putInt(DIR_KEY, direction);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, Save still closes the screen but reports
        // nothing.
        if (activity instanceof IAddOnsiteReport) {
            iAddOnsiteReport = (IAddOnsiteReport) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_add_wind, container, false);

        // The unit is read before the getSpeed calls below, because it selects their conversion.
        speedUnits = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("wind_speed_unit", "kph");

        // A fresh creation converts the arguments. A restored state already holds display-unit
        // values from onSaveInstanceState, so converting it again would scale them twice.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                avg = getArguments().getDouble(AVG_KEY, 0);
                gust = getArguments().getDouble(GUST_KEY, 0);
                direction = getArguments().getInt(DIR_KEY, 0);

                avg = getSpeed(avg);
                gust = getSpeed(gust);
            }
        } else {
            avg = savedInstanceState.getDouble(AVG_KEY, 0);
            gust = savedInstanceState.getDouble(GUST_KEY, 0);
            direction = savedInstanceState.getInt(DIR_KEY, 0);
        }

        hideProgressBar();

        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);
        actionBarHolder.quickAction.setVisibility(View.GONE);

        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText("Wind");

        actionBarHolder.btnRightText.setVisibility(View.VISIBLE);
        actionBarHolder.btnRightText.setText("Save");

        actionBarHolder.progressBar.setVisibility(View.GONE);

        tvSpeed = (TextView) rootView.findViewById(R.id.speed);
        tvGust = (TextView) rootView.findViewById(R.id.gust);

        directionTv = (TextView) rootView.findViewById(R.id.direction_text_under_seekbar);

        speedMinus = (RelativeLayout) rootView.findViewById(R.id.speed_minus);
        speedPlus = (RelativeLayout) rootView.findViewById(R.id.speed_plus);

        gustMinus = (RelativeLayout) rootView.findViewById(R.id.gust_minus);
        gustPlus = (RelativeLayout) rootView.findViewById(R.id.gust_plus);

        directionSeekBar = (SeekBar)rootView.findViewById(R.id.seekbar_direction);

        final Button windMeterButton = (Button) rootView.findViewById(R.id.btnUseWindMeter);

        // Text shows truncated whole numbers, so 12.9 displays as 12; the handlers below also
        // start from the truncated value.
        tvSpeed.setText((int)avg + "");
        tvGust.setText((int)gust + "");

        setDirectionText();
        // The listener is attached after setProgress, so setting the initial value does not run
        // onProgressChanged; the text was already set just above.
        directionSeekBar.setMax(360);
        directionSeekBar.setProgress(direction);
        directionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                direction = progress;
                setDirectionText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Lowers the average by one, floored at WIND_MIN. For example, 0.6 truncates to 0, minus 1
        // gives -1, which is clamped to 0.
        speedMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = ((int) avg) - 1;
                if (newValue < WIND_MIN) {
                    newValue = WIND_MIN;
                }
                avg = newValue;
                tvSpeed.setText(newValue + "");
            }
        });

        // Gust drops by one but not below the current average. With avg 10, a gust of 12 becomes
        // 11 and a gust of 10 stays 10. If the decrement would go below WIND_MIN, gust is set to
        // WIND_MIN.
        gustMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = ((int) avg);

                final int newGustValue = ((int) gust) - 1;
                if (newGustValue < WIND_MIN) {
                    newValue = WIND_MIN;
                } else if (newGustValue >= newValue) {
                    newValue = newGustValue;
                }
                gust = newValue;
                tvGust.setText(newValue + "");
            }
        });

        // Average rises by one but not above the current gust. With gust 15, an avg of 14 becomes
        // 15 and an avg of 15 stays 15. Past WIND_MAX the value becomes WIND_MAX.
        speedPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = ((int) gust);
                int newAvgValue = ((int) avg) + 1;

                if (newAvgValue > WIND_MAX) {
                    newValue = WIND_MAX;
                } else if (newAvgValue <= newValue) {
                    newValue = newAvgValue;
                }

                avg = newValue;
                tvSpeed.setText(newValue + "");
            }
        });

        // Raises gust by one, capped at WIND_MAX, so 200 stays 200.
        gustPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = ((int) gust) + 1;
                if (newValue > WIND_MAX) {
                    newValue = WIND_MAX;
                }

                gust = newValue;
                tvGust.setText(newValue + "");
            }
        });

        actionBarHolder.btnRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speeds go back through getMps before being handed over; direction needs no
                // conversion.
                if (iAddOnsiteReport != null) {
                    iAddOnsiteReport.setAvg(getMps(avg));
                    iAddOnsiteReport.setGust(getMps(gust));
                    iAddOnsiteReport.setDirection(direction);
                }
                getActivity().onBackPressed();
            }
        });

        actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        windMeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pm = getActivity().getPackageManager();
                // When a launch intent exists, the app is started for a result with an explicit
                // component and a fromExternal extra; otherwise its store listing is opened.
                if (pm.getLaunchIntentForPackage("com.braravio.windmeter") != null) {
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.putExtra("fromExternal", true);
                    intent.setComponent(ComponentName
                            .unflattenFromString("com.braravio.windmeter/com.braravio.windmeter.ui.activities.MainActivity"));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Started from the activity, so the result goes to the activity's
                    // onActivityResult under WIND_METER_REQUEST.
                    getActivity().startActivityForResult(intent, WIND_METER_REQUEST);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.braravio.windmeter"));
                    startActivity(intent);
                }
            }
        });

        fixBackgroundRepeat(rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved in display units, matching the restore branch in onCreateView.
        outState.putDouble(AVG_KEY, avg);
        outState.putDouble(GUST_KEY, gust);
        outState.putInt(DIR_KEY, direction);
    }

    /**
     * Converts a stored value into the preference unit; an unrecognised unit returns the input
     * unchanged.
     */
    private double getSpeed(double value) {
        if (TextUtils.equals(speedUnits, "mph")){
            value = Util.mpsToMph(value);
        }
        else if (TextUtils.equals(speedUnits, "kph")){
            value = Util.mpsToKph(value);
        }
        else if (TextUtils.equals(speedUnits, "kts")){
            value = Util.mpsToKts(value);
        }
        else if (TextUtils.equals(speedUnits, "lfm")){
            value = Util.mpsToFpm(value);
        }
        return value;
    }

    /**
     * Inverse of getSpeed for the same four units, again passing unknown units through.
     */
    private double getMps(double value) {
        if (TextUtils.equals(speedUnits, "mph")) {
            value = Util.mphToMps(value);
        } else if (TextUtils.equals(speedUnits, "kph")) {
            value = Util.kphToMps(value);
        } else if (TextUtils.equals(speedUnits, "kts")) {
            value = Util.ktsToMps(value);
        } else if (TextUtils.equals(speedUnits, "lfm")) {
            value = Util.fpmToMps(value);
        }
        return value;
    }

    private void setDirectionText() {
        // Shows the name from Util.getDirectionString followed by the degrees, as name / 270°.
        directionTv.setText(Util.getDirectionString(getActivity(), direction) + " / " + direction + "°");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is recorded unless both the device and observation extras are present.
        // magneticDeclination may be null, which later selects true direction.
        if (requestCode == WIND_METER_REQUEST && resultCode == Activity.RESULT_OK) {
            magneticDeclination = data.getStringExtra("magneticDeclination");
            final String deviceInfoString = data.getStringExtra("device");
            final String windDataArrayString = data.getStringExtra("windDataArray");
            if (deviceInfoString != null && windDataArrayString != null) {
                final Gson gson = new Gson();
                device = gson.fromJson(deviceInfoString, SensorDevice.class);
                // TypeToken keeps the generic element type so Gson builds RecordData items; for a
                // List type Gson builds an ArrayList, which matches the field.
                windDataArray = gson.fromJson(windDataArrayString, new TypeToken<List<RecordData>>() {
                }.getType());
                writeItemRecord();
            }
        }
    }

    private void writeItemRecord() {
        final TimeZone tz = TimeZone.getDefault();
        final String timezone = tz.getID();

        // A missing or empty observation list produces no report.
        if (windDataArray != null && !windDataArray.isEmpty()) {
            double totalWindSpeed = 0;
            int windObservationNumber = 0;
            // Max starts at 0 and min at Double.MAX_VALUE. Speeds 2, 4 and 6 give an average of 4,
            // a gust of 6 and a lull of 2.
            double maxWind = 0;
            double minWind = Double.MAX_VALUE;
            for (RecordData recordData : windDataArray) {
                if (maxWind < recordData.getObservation().getWindSpeed()) {
                    maxWind = recordData.getObservation().getWindSpeed();
                }

                if (minWind > recordData.getObservation().getWindSpeed()){
                    minWind = recordData.getObservation().getWindSpeed();
                }

                totalWindSpeed = totalWindSpeed + recordData.getObservation().getWindSpeed();
                windObservationNumber++;
            }

            double avgWindSpeed = totalWindSpeed / windObservationNumber;
            final ArrayList<RecordData> dataArray = windDataArray;
            // Only the summary sent by the upload passes through Util.getSpeed with mph; the
            // stored report keeps the unconverted values.
            final double finalAverage = Util.getSpeed("mph", avgWindSpeed);
            final double finalMax = Util.getSpeed("mph", maxWind);
            final double finalMin = Util.getSpeed("mph", minWind);
            // The record at index size/2 supplies direction and location. With five records or
            // with four, that is index 2.
            RecordData resultData = windDataArray.get(windDataArray.size() / 2);
            // Magnetic direction is used only when the extra equals this exact string; any other
            // value, including null, uses true direction.
            final double resultDirection = "wind_meter_magnetic_declination".equals(magneticDeclination) ? resultData.getObservation().getWindDirectionDegreesMagnetic() :
                    resultData.getObservation().getWindDirectionDegreesTrue();
            // The timestamp comes from the first record, while sendToServer uses the last one.
            // device is non-null here because onActivityResult checks its extra before calling.
            data.setAvg(avgWindSpeed)
                    .setGust(maxWind)
                    .setLull(minWind)
                    .setDirection((int) resultDirection)
                    .setLatitude(resultData.getObservation().getDeviceLocation().getLatitude())
                    .setLongitude(resultData.getObservation().getDeviceLocation().getLongitude())
                    .setTimestamp(Util.getUTCFormatDate(windDataArray.get(0).getTimestamp()))
                    .setTimezone(timezone)
                    .setAppId(device.getApplicationIdentifier())
                    .setUniqueId(device.getUniqueIdentifier());

            // The upload thread and the reload start only from the insert callback, so both follow
            // the insert.
            new OnsiteReportsDAO().insertReportAsync(data, new OnsiteReportsDAO.IOnsiteReportsDAOListener() {
                @Override
                public void onReportInserted(final OnsiteReportData data) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendToServer(dataArray, finalAverage, finalMin, finalMax);
                        }
                    }).start();

                    // Reads the stored report back by id and refreshes the fields and views,
                    // converting speeds into display units.
                    new OnsiteReportsDAO().getReportAsync(data.getId(), new OnsiteReportsDAO.IOnsiteReportsDAOListener() {
                        @Override
                        public void onReportInserted(OnsiteReportData data) {

                        }

                        @Override
                        public void onGetReport(OnsiteReportData data) {
                            if (data != null) {
                                avg = getSpeed(data.getAvg());
                                gust = getSpeed(data.getGust());
                                direction = data.getDirection();

                                tvSpeed.setText((int)avg + "");
                                tvGust.setText((int)gust + "");
                                directionSeekBar.setProgress(direction);

                                setDirectionText();
                            }
                        }
                    });
                }

                @Override
                public void onGetReport(OnsiteReportData data) {

                }
            });
            // Cleared right after the asynchronous insert is started; the callbacks use the local
            // dataArray captured above.
            windDataArray = null;
        }
    }

    private void sendToServer(final ArrayList<RecordData> dataArray, final double average, final double min, final double max) {
        // The file is read whole into a buffer sized by file.length(). If the read throws, the
        // buffer is sent as it stands.
        final String fileDbg = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null) + File.separator + "Windmeter" + File.separator + "debug.pcm").getPath();
        final File file = new File(fileDbg);

        final byte[] byteArray = new byte[(int) file.length()];

        try {
            final InputStream inputStream = new FileInputStream(file);
            inputStream.read(byteArray);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Uses the last record's timestamp; dataArray is non-empty because writeItemRecord checked
        // it.
        final DataEntity dataEntity = new DataEntity(CalvaRixApplication.getInstance(),
                Base64.encodeToString(byteArray, Base64.NO_WRAP),
                device,
                dataArray,
                dataArray.get(dataArray.size() - 1).getTimestamp(),
                average,
                min,
                max);

        final String POST_URL = "https://api.braravio.com/wxengine/rest/collection/mobileWeatherStation";

        try {
            URL url = new URL(POST_URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Waits at most 15 s to connect and 10 s per read.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();

            final Gson gson = new Gson();

            // The JSON body is streamed straight into the connection instead of being built as one
            // string. The audio string is dropped from the entity as soon as it is written.
            final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
            jsonWriter.beginObject();

            jsonWriter.name("base64EncodeAudio").value(dataEntity.getBase64Audio());
            dataEntity.setBase64Audio(null);

            jsonWriter.name("deviceInformation");
            gson.toJson(dataEntity.getDeviceInfo(), SensorDevice.class, jsonWriter);

            jsonWriter.name("observations");
            jsonWriter.beginArray();
            for (AnemometerHolder anemometerHolder : dataEntity.getAnemometerHolders()) {
                gson.toJson(anemometerHolder, AnemometerHolder.class, jsonWriter);
            }
            jsonWriter.endArray();

            jsonWriter.name("summary");
            gson.toJson(dataEntity.getSummaryData(), SummaryData.class, jsonWriter);

            jsonWriter.endObject();

            jsonWriter.close();
            os.close();
            urlConnection.connect();
            final InputStream in = urlConnection.getInputStream();

            if (in != null) {
                String resultString;
                StringBuilder total = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                r.close();
                resultString = total.toString();
                Log.d("test", resultString);
                // If the response is not JSON or lacks status_message, the stored id becomes an
                // empty string.
                String message = "";
                try {
                    final JSONObject jsonObject = new JSONObject(resultString);
                    message = jsonObject.getString("status_message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Writes to the shared report field from this worker thread and persists it
                // through updateReport.
                data.setMobileObsId(message);
                new OnsiteReportsDAO().updateReport(data);
            }
            urlConnection.disconnect();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
