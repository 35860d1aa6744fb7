package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.braravio.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.Utils;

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
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalMapFragment extends PermissionRequestFragment
        implements OnMapReadyCallback, ISearchable {

    private static int mode;

    private static SeekBar mSeekBar;
    private ImageManager imageManager;
    private CustomAnimationView customAnimationView;
    private TileOverlay customTileOverlay;

    private ImageButton playPauseButton;

    private ProgressBar infoProgress;


    private boolean isLoading;
    private boolean isNotMoved;
    public MapSettingsControl mSettings;

    FlowVizOverlayView overlayFlowView;
    private String selectedModelId;
    private String activeModelTimeStep;
    /**
     * Downloads each URL into the radar or satellite folder under the app's external files
     * directory. The outcome goes to the handler, which starts the frame animation on success.
     */
    public class DownloadFiles extends Thread {

        private volatile boolean running = true;
        private String urls[];

        public DownloadFiles(String[] strings) {
            urls = strings;
        }

        /**
         * This only clears the flags. The current file still finishes, and the loop stops before
         * the next one.
         */
        public void cancel() {
            running = false;
            isLoading = false;
        }

        /**
         * The no-argument Handler binds to the Looper of the thread that builds DownloadFiles. So
         * the thread must be constructed on a thread with a Looper, normally the main thread, and
         * handleMessage then runs there.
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


                    // The animation starts only when the download succeeded, radar or mode 6 is
                    // active, and isNotMoved is still set. The tile overlay is hidden first so it
                    // does not cover the frames.
                    if (downloadStatus && (mSettings.isRadar() || mode == 6) && isNotMoved) {

                        if (customTileOverlay != null) {
                            customTileOverlay.setVisible(false);
                        }

                        setRadarControlsVisible(true);

                        customAnimationView.setVisibility(View.VISIBLE);
                        customAnimationView.setImageManager(imageManager);
                        // This local String shadows the static int mode for the rest of the block,
                        // so any later use of "mode" here means "radar" or "satellite", not the
                        // numeric mode.
                        String mode = mSettings.isRadar() ? "radar" : "satellite";
                        customAnimationView.loadAnimation(mode, 12);
                        customAnimationView.playAnimation();
                        playPauseButton.setImageResource(R.drawable.pause_fill);
                    }
                }
            }

        };

        /**
         * The flag is stored under the key "message", which handleMessage reads back.
         */
        private void threadMsg(boolean value) {
            Message msgObj = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("message", value);
            msgObj.setData(b);
            handler.sendMessage(msgObj);
        }

        @Override
        public void run() {
            // The monitor is held so that notify() at the end is legal. A thread waiting on this
            // DownloadFiles instance wakes only after the whole download pass has finished.
            synchronized (this) {

                // The loop body runs at most once, because running is set to false after the first
                // pass. The loop only keeps a cancelled thread from starting at all.
                while (running) {
                    String storageDirectory = mSettings.isRadar() ?
                            "radar" : "satellite";

                    // The folder is wiped and recreated before downloading, so frames left from an
                    // earlier run never mix with the new set.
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
                            try {
                                URL url = new URL(urls[i]);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
                                InputStream input = connection.getInputStream();
                                // create a new output stream for every file

                                if (!localDirectory.exists()) {
                                    localDirectory = new File(CalvaRixApplication.getInstance()
                                            .getExternalFilesDir(null), "Wind Alert/" +
                                            ((mSettings.isRadar()) ? "radar"
                                                    : "satellite"));
                                }

                                // Files are named by index (0.png, 1.png, ...), so the order of
                                // urls is the frame order.
                                File outputLocalPath = new File(localDirectory, i + ".png");

                                FileOutputStream output = new FileOutputStream(outputLocalPath);
                                byte data[] = new byte[1024];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                                input.close();
                                output.flush();
                                output.close();
                                // Secondary progress is the index of the last saved file, so after
                                // n files it reads n - 1.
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
                                // Running out of disk space is detected only by this exact
                                // exception message, compared case-insensitively. It is the one
                                // failure that gets a dialog.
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
                            }

                        } else {
                            // Once cancelled, this branch runs for every remaining URL. A false
                            // message is sent and the secondary progress is reset each time.
                            threadMsg(false);
                            mSeekBar.setSecondaryProgress(0);
                        }
                    }

                    running = false;

                    // Success is reported only when the loop finished without any failure flag.
                    if (!failed) {
                        threadMsg(true);
                    }

                }

                this.notify();

            }

        }

    }



    private class OnsiteReportsRenderer extends DefaultClusterRenderer<OnsiteReportGet> {

        public OnsiteReportsRenderer(Context context, GoogleMap map, ClusterManager<OnsiteReportGet> clusterManager) {
            super(context, map, clusterManager);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster, float zoom) {
            // Items are grouped only when there are two or more and the zoom is below 15. From
            // zoom 15 on, each report is its own marker.
            return cluster.getSize() > 1 && zoom < 15;
        }

        @Override
        protected void onBeforeClusterItemRendered(OnsiteReportGet item, MarkerOptions markerOptions) {
            // The title is "narrative." without notes, or "narrative. notes" with them.
            String narrativeString = TextUtils.isEmpty(item.getNotes()) ?
                    String.format("%s.", item.getNarrative()) :
                    String.format("%s. %s", item.getNarrative(), item.getNotes());
            // The snippet is empty when there is no local timestamp. Otherwise it is the
            // timestamp, then " GMT", then the offset from Util.timeZone.
            String stampLocal = item.getTimestampLocal() == null ? ""
                    : item.getTimestampLocal() + " GMT" + Util.timeZone(item.getTimezone(), item.getCurrentLocalTime());
            markerOptions
                    .title(narrativeString)
                    .snippet(stampLocal)
                    .position(new LatLng(item.getLat(), item.getLon()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getMarkerBitmap()));
        }
    }

    private class MapInfoHolder {
        double bottom;
        double left;
        double top;
        double right;
        double zoom;
    }


    /**
     * Parameters, in order: center latitude, center longitude, zoom, width and height, all as
     * strings. The task returns the raw response body, or null.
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
                // mSettings is dereferenced without a null check here, so it must be set before
                // the task runs.
                String active_model_timestep = mSettings.getActiveModelTimeStep();
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                // Units default to "kph" and "C" when no preference is stored.
                String unit_wind = mSharedPreferences.getString("wind_speed_unit", "kph");
                String unit_temp = mSharedPreferences.getString("temperature_unit", "C");
                String urlString = "";

                // Without an active timestep, no request is made. The null result is only logged
                // later.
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

                try {
                    // Open connection
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // Read the response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined with nothing between
                        // them.
                        result.append(line);
                    }

                    reader.close();
                    return result.toString();
                } catch (Exception e) {
                    Log.e("GetAreaForecastTask", "Error fetching JSON", e);
                    return null;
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

            try {
                if (result != null) {
                    // Parse result as JSON
                    JSONObject jsonResponse = new JSONObject(result);
                    // This expects "area_forecast" as arrays nested three deep: rows, then cells,
                    // then numbers. A missing key or a non-numeric entry throws JSONException and
                    // is logged.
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

}
