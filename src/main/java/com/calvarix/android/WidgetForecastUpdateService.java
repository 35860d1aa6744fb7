/*
 * Refreshes the forecast home-screen widgets whose IDs arrive in the work intent. onHandleWork
 * reads the spot ID stored for each widget, sends one spot-set request for all of them, and blocks
 * on a latch. When the spots load, one model-data task starts per spot. Each task parses the model
 * rows into the service's shared fields on a background thread, then rebuilds and pushes every
 * widget on the main thread and counts down. The last task to finish releases the latch. If
 * loading fails, the widgets are rebuilt with the plain widget builder and the latch is released
 * at once.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.calvarix.android.activity.ObservableScrollView;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetForecastUpdateService extends JobIntentService {

    /**
     * JobIntentService expects one fixed job ID for all work queued to this service class.
     */
    private static final int SERVICE_JOB_ID = 1;

    /**
     * Parallel to spotIds: spotIds[i] is the spot stored for appWidgetIds[i], or 0 when none was
     * found.
     */
    private int[] appWidgetIds;
    private int[] spotIds;
    // onHandleWork waits on this until every model task has redrawn the widgets, or the spots
    // failed to load; pendingTasks counts the tasks still to finish (on the main thread).
    private CountDownLatch requestLatch;
    private int pendingTasks;

    public static final String EXTRA_WIDGET_IDS = "widget_ids";

    /**
     * Turns a parsed run time into a weekday, day of month and month name in the default locale,
     * for the second header label.
     */
    private static SimpleDateFormat sdfToString = new SimpleDateFormat("EEEE, d MMMM");
    /**
     * The trailing Z pattern expects an RFC 822 zone offset such as +0100 directly after the
     * seconds, with no space before it.
     */
    private static SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

    private ObservableScrollView mForecastTableScrollView;
    private LinearLayout mScrollingForecastTable;
    private TextView mForecastTableAxisHeaderLabel1;
    private TextView mForecastTableAxisHour1Label;
    private TextView mForecastTableAxisHour2Label;
    private TextView mForecastTableAxisTempLabel;
    private TextView mForecastTableAxisWindLabel;
    private TextView mForecastTableAxisWindGustLabel;
    private TextView mForecastTableAxisWaveHeightLabel;
    private TextView mForecastTableAxisWavePeriodLabel;
    private TextView mForecastTableAxisRunLabel;
    private TextView mForecastTableAxisPrecLabel;
    private TextView mForecastTableAxisCloudLabel;
    private TextView mForecastTableAxisPresLabel;
    private TextView mForecastTableAxisSkyLabel;

    private ForecastTableView ftd;

    /**
     * Each flag becomes true when at least one row of the current model response carries that
     * value. onPostExecute uses the flags to show or hide the matching axis labels.
     */
    private boolean hasWind = false;
    private boolean hasGust = false;
    private boolean hasSky = false;
    private boolean hasTemp = false;
    private boolean hasWaves = false;
    private boolean hasPrec = false;
    private boolean hasCloud = false;
    private boolean hasPres = false;

    /**
     * Rebuilt by each model task and indexed by row. The first list holds pixel offsets, the
     * second the model name padded with spaces, and the third the formatted run time.
     */
    private ArrayList<ArrayList<String>> availableModels;
    private ArrayList<Integer> forecastHeaders;
    private ArrayList<String> forecastHeaderLabels1;
    private ArrayList<String> forecastHeaderLabels2;

    private TextView textViewHeader;
    private TextView textViewFooter;

    /**
     * Rows of the model response most recently parsed, replaced by each task and handed to
     * ForecastTableView.
     */
    private ArrayList<ModelDataObject> mda;

    private AppWidgetManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Callers must put the widget IDs in the intent under EXTRA_WIDGET_IDS, because onHandleWork
     * reads its length with no null check.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, WidgetForecastUpdateService.class, SERVICE_JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {

        // Uses the preferences file named by the widget provider, where the widget-to-spot mapping
        // is stored.
        SharedPreferences prefs = getSharedPreferences(CalvaRixForecastWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);

        appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
        spotIds = new int[appWidgetIds.length];

        manager = AppWidgetManager.getInstance(getBaseContext());

        WidgetForecastBuilder wb = new WidgetForecastBuilder(getBaseContext());

        // look up the spot ID stored for each widget
        for ( int i=0; i < spotIds.length; i++ ) {
            try {
                // The key is the prefix plus the widget ID, so widget 42 reads
                // "calvarix_widget42". A missing key yields 0.
                spotIds[i] = prefs.getInt("calvarix_widget" + appWidgetIds[i], 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no widget IDs, no request is made and the work ends at once.
        if ( spotIds.length > 0 ) {
            // Builds a comma-terminated list that skips zero IDs, so spots {12, 0, 7} give
            // "12,7,". If every ID is 0, the request still goes out with an empty list.
            String slist = "";
            for (int spotID : spotIds) {
                if (spotID != 0) {
                    slist = slist + spotID + ",";
                }
            }
            UrlBuilder urlBuilder = new UrlBuilder(getBaseContext(), "/wxengine/rest/spot/getSpotSetByList");
            urlBuilder.addParameter("spot_list", slist);

            Log.d("CalvaRix", "WIDGET Updating Spots: " + slist);
            // Runs on the thread pool; the rest of the work happens in onSpotSetRequestListener,
            // and this work waits for it, up to a minute, so the job stays active until the widgets
            // are redrawn.
            requestLatch = new CountDownLatch(1);
            new SpotSetRequest(getBaseContext(), 2, onSpotSetRequestListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
            try {
                // On timeout the return value is ignored and onHandleWork returns, ending the work
                // even if model tasks are still pending.
                requestLatch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }

        }

    }

    private SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            // The count is set before any task starts, so each task's decrement counts down from
            // the number of spots. An empty list starts no task, so the latch must be released
            // here.
            pendingTasks = spots.size();
            if (spots.isEmpty()) requestLatch.countDown();
            for (Spot s : spots) {
                UrlBuilder urlBuilder;
                // A spot type of -1 is queried by coordinates on a different endpoint. Type 101
                // sends fav_spot_id, and any other type sends spot_id.
                if (s.getType() == -1) {
                    urlBuilder = new UrlBuilder(getBaseContext(), "/wxengine/rest/model/getModelDataByLatLon");
                } else {
                    urlBuilder = new UrlBuilder(getBaseContext(), "/wxengine/rest/model/getModelDataBySpot");
                }
                if (s.getType() == 101) {
                    urlBuilder.addParameter("fav_spot_id", s.getSpotId());
                } else if (s.getType() == -1) {
                    urlBuilder.addParameter("lat", s.getLatitude());
                    urlBuilder.addParameter("lon", s.getLongitude());
                } else {
                    urlBuilder.addParameter("spot_id", s.getSpotId());
                }
                urlBuilder.addParameter("model_id", "-1");

                // The serial executor runs these tasks one after another, so no two doInBackground
                // bodies write the shared parse fields at the same time.
                new GetModelDataTask(getBaseContext()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urlBuilder);
            }
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double latLon[]) {

        }

        @Override
        public void onSpotLoadFailed() {

            // The fallback view comes from WidgetBuilder with only the spot ID, not the forecast
            // builder. Widgets are paired with spots by the same index used in onHandleWork.
            WidgetBuilder wb = new WidgetBuilder(getBaseContext());
            int i = 0;

            for (final int appWidgetId : appWidgetIds) {

                RemoteViews views = null;

                views = wb.buildWidget(appWidgetId, spotIds[i++]);

                stopShowingProgress(views);

                manager.updateAppWidget(appWidgetId, views);
            }
            // Releasing the latch lets onHandleWork return without waiting the full minute.
            requestLatch.countDown();
            stopSelf();
        }
    };

    /**
     * Fetches one spot's model data and keeps its results in the outer service's fields, not in
     * the task's return value.
     */
    private class GetModelDataTask extends Request {

        public GetModelDataTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... urlBuilder) {
            JSONObject jsonObject = null;

            // Clears the state left by the previous task so the flags and labels reflect only this
            // response.
            forecastHeaders = null;
            forecastHeaderLabels1 = null;
            forecastHeaderLabels2 = null;
            forecastHeaders = new ArrayList<Integer>();
            forecastHeaderLabels1 = new ArrayList<String>();
            forecastHeaderLabels2 = new ArrayList<String>();
            hasWind = false;
            hasGust = false;
            hasSky = false;
            hasTemp = false;
            hasWaves = false;
            hasPrec = false;
            hasCloud = false;
            hasPres = false;
            ftd = null;

            try {

                // The superclass request performs the fetch and returns the parsed JSON object for
                // the URL.
                jsonObject = super.doInBackground(urlBuilder);

                String model_name = jsonObject.getString("model_name");
                JSONArray jsonArray = jsonObject.getJSONArray("model_data");

                try {
                    if (mda != null) {
                        for (ModelDataObject mdo : mda) {
                        }
                        mda.clear();
                        mda = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mda = new ArrayList<ModelDataObject>();

                // Missing fields fall back to marker values: -1 for most numbers, 0 for
                // coordinates and wind direction, -100 for temperature, and "" for strings. The
                // checks below treat these markers as absent.
                for (int k = 0; k < jsonArray.length(); k++) {

                    JSONObject jo = jsonArray.getJSONObject(k);
                    ModelDataObject mdo = new ModelDataObject();
                    mdo.setCloud_cover(jo.optDouble("cloud_cover", -1));
                    mdo.setLatitude(jo.optDouble("lat", 0));
                    mdo.setLongitude(jo.optDouble("lon", 0));
                    mdo.setMax_wind_speed(jo.optDouble("max_wind_speed", -1));
                    mdo.setModel_id(jo.optInt("model_id", -1));
                    mdo.setModel_name(model_name);
                    mdo.setModel_run_id(jo.optInt("model_run_id", 0));
                    mdo.setModel_run_name(jo.optString("model_run_name", ""));
                    mdo.setModel_run_time_local(jo.optString("model_time_local", ""));
                    mdo.setModel_run_time_utc(jo.optString("model_run_time_utc", ""));
                    mdo.setPrecip_type(jo.optString("precip_type", ""));
                    mdo.setPressure(jo.optDouble("pres", -1));
                    mdo.setRelative_humidity(jo.optDouble("relative_humidity", -1));
                    mdo.setTemperature(jo.optDouble("temp", -100));
                    mdo.setTotal_precip(jo.optDouble("total_precip", -1));
                    mdo.setWave_dir(jo.optInt("wave_direction", -1));
                    mdo.setWave_height(jo.optDouble("wave_height", -1));
                    mdo.setWave_period(jo.optDouble("wave_period", -1));
                    mdo.setWind_dir(jo.optInt("wind_dir", 0));
                    mdo.setWind_dir_text(jo.optString("wind_dir_txt", ""));
                    mdo.setWind_gust(jo.optDouble("wind_gust", -1));
                    mdo.setWind_speed(jo.optDouble("wind_speed", -1));

                    if (mda != null) {
                        mda.add(mdo);
                    }

                    // track which data rows are present in this model
                    if (mdo.getWind_speed() > 0) {
                        hasWind = true;
                    }
                    if (mdo.getWind_gust() > 0) {
                        hasGust = true;
                    }

                    // The sky row is wanted when a precipitation type is named or cloud cover is
                    // positive. Cloud cover of exactly 0 sets hasCloud but not hasSky.
                    if (!mdo.getPrecip_type().equalsIgnoreCase("") || mdo.getCloud_cover() > 0) {
                        hasSky = true;
                    }
                    if (mdo.getTemperature() > -100) {
                        hasTemp = true;
                    }
                    if (mdo.getWave_dir() > 0 || mdo.getWave_height() > 0 || mdo.getWave_period() > 0) {
                        hasWaves = true;
                    }
                    if (mdo.getTotal_precip() >= 0) {
                        hasPrec = true;
                    }
                    if (mdo.getCloud_cover() >= 0) {
                        hasCloud = true;
                    }
                    if (mdo.getPressure() >= 0) {
                        hasPres = true;
                    }

                    float scale = getResources().getDisplayMetrics().density;
                    // Offsets step by 30 dp per row, converted by screen density. For example, row
                    // k=3 at density 2.0 gives (int)(30*3*2.0) = 180 px.
                    int dpAsPixels = (int) (30 * k * scale);
                    forecastHeaders.add(dpAsPixels);
                    forecastHeaderLabels1.add(" " + mdo.getModel_name() + " ");


                    try {
                        // On a parse failure an empty label is added, so the second label list
                        // keeps the same row indexes as the first.
                        Date d = sdfToDate.parse(mdo.getModel_run_time_local());

                        forecastHeaderLabels2.add(" " + sdfToString.format(d));

                    } catch (ParseException e) {
                        e.printStackTrace();
                        forecastHeaderLabels2.add("");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The task returns null. onPostExecute works only from the fields filled in above.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Any exception while updating the table views is logged here, so the widget redraw
            // after the catch still runs.
            try {
                // Heights below are given in dp and multiplied by density. For example, the 100 dp
                // wind label at density 3.0 becomes 300 px.
                float scale = getResources().getDisplayMetrics().density;

                ftd = null;
                ftd = new ForecastTableView(getBaseContext(), mda);

                mForecastTableScrollView.setVisibility(View.VISIBLE);
                mScrollingForecastTable.setVisibility(View.VISIBLE);

                mScrollingForecastTable.removeAllViews();
                mScrollingForecastTable.addView(ftd);

                mForecastTableAxisHeaderLabel1.setVisibility(View.VISIBLE);
                mForecastTableAxisHeaderLabel1.getLayoutParams().height = (int)(30*scale);

                mForecastTableAxisHour1Label.setVisibility(View.VISIBLE);
                mForecastTableAxisHour1Label.getLayoutParams().height = (int)(30*scale);

                mForecastTableAxisHour2Label.setVisibility(View.VISIBLE);
                mForecastTableAxisHour2Label.getLayoutParams().height = (int)(30*scale);


                if (hasWind) {
                    mForecastTableAxisWindLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWindLabel.getLayoutParams().height = (int) (100 * scale);
                } else {
                    mForecastTableAxisWindLabel.setVisibility(View.GONE);
                }

                if (hasGust) {
                    mForecastTableAxisWindGustLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWindGustLabel.getLayoutParams().height = (int) (30 * scale);
                } else {
                    mForecastTableAxisWindGustLabel.setVisibility(View.GONE);
                }

                if (hasSky) {
                    mForecastTableAxisSkyLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisSkyLabel.getLayoutParams().height = (int) (30 * scale);
                } else {
                    mForecastTableAxisSkyLabel.setVisibility(View.GONE);
                }

                if (hasTemp) {
                    mForecastTableAxisTempLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisTempLabel.getLayoutParams().height = (int) (30 * scale);
                } else {
                    mForecastTableAxisTempLabel.setVisibility(View.GONE);
                }

                if (hasWaves) {
                    mForecastTableAxisWaveHeightLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWaveHeightLabel.getLayoutParams().height = (int) (100 * scale);

                    mForecastTableAxisWavePeriodLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWavePeriodLabel.getLayoutParams().height = (int) (30 * scale);
                } else {
                    mForecastTableAxisWaveHeightLabel.setVisibility(View.GONE);
                    mForecastTableAxisWavePeriodLabel.setVisibility(View.GONE);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Log.d("CalvaRix",prefs.getInt("model_format_pref", 0) + "");
                // A model_format_pref of 1 shows the run, precipitation, cloud and pressure rows,
                // each still subject to its flag except the run row. Any other value hides all
                // four.
                if (prefs.getInt("model_format_pref", 0) == 1) {
                    mForecastTableAxisRunLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisRunLabel.getLayoutParams().height = (int) (30 * scale);

                    if (hasPrec) {
                        mForecastTableAxisPrecLabel.setVisibility(View.VISIBLE);
                        mForecastTableAxisPrecLabel.getLayoutParams().height = (int) (80 * scale);
                    } else {
                        mForecastTableAxisPrecLabel.setVisibility(View.GONE);
                    }

                    if (hasCloud) {
                        mForecastTableAxisCloudLabel.setVisibility(View.VISIBLE);
                        mForecastTableAxisCloudLabel.getLayoutParams().height = (int) (30 * scale);
                    } else {
                        mForecastTableAxisCloudLabel.setVisibility(View.GONE);
                    }

                    if (hasPres) {
                        mForecastTableAxisPresLabel.setVisibility(View.VISIBLE);
                        mForecastTableAxisPresLabel.getLayoutParams().height = (int) (60 * scale);
                    } else {
                        mForecastTableAxisPresLabel.setVisibility(View.GONE);
                    }
                } else {
                    mForecastTableAxisPrecLabel.setVisibility(View.GONE);
                    mForecastTableAxisCloudLabel.setVisibility(View.GONE);
                    mForecastTableAxisPresLabel.setVisibility(View.GONE);
                    mForecastTableAxisRunLabel.setVisibility(View.GONE);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            float scale = getResources().getDisplayMetrics().density;
            // The header and footer show only the first entry, and only when both label lists have
            // at least one entry and the service has header views (it inflates none).
            if (textViewHeader != null && (forecastHeaderLabels1.size() != 0) && (forecastHeaderLabels2.size() != 0)) {
                textViewHeader.setText(forecastHeaderLabels1.get(0).toString());
                textViewHeader.getLayoutParams().height = (int) (30 * scale);

                textViewFooter.setText(forecastHeaderLabels2.get(0).toString());

                textViewHeader.setVisibility(View.VISIBLE);
                textViewFooter.setVisibility(View.VISIBLE);
            }

            // Each finished task rebuilds every widget from its stored spot ID, not only the
            // widget for the spot it fetched. So with several spots, widgets are redrawn once per
            // task.
            WidgetForecastBuilder wb = new WidgetForecastBuilder(getBaseContext());
            int i = 0;

            for (final int appWidgetId : appWidgetIds) {

                RemoteViews views = null;

                views = wb.buildWidget(appWidgetId, spotIds[i++], -1);

                // Hides the spinner on the freshly built view before it is pushed, so the refresh
                // button is visible again.
                stopShowingProgress(views);

                Date currentTime = new Date(System.currentTimeMillis());
                Object[] modelArray = {(currentTime.getHours()>12)?currentTime.getHours()-12:currentTime.getHours(), currentTime.getMinutes()};
                String.format("%d:%02d", modelArray);
                manager.updateAppWidget(appWidgetId, views);
            }
            // Runs on the main thread. When the last pending task reaches zero, the latch is
            // released and onHandleWork can return.
            if (--pendingTasks == 0) requestLatch.countDown();
            stopSelf();

        }
    }

    /**
     * Shows the spinner in place of the refresh button and pushes the change at once. It needs
     * manager, which is set only in onHandleWork.
     */
    private void showProgress(RemoteViews views, final int appWidgetId) {
        views.setViewVisibility(R.id.WidgetRefreshButton, View.INVISIBLE);
        views.setViewVisibility(R.id.WidgetSpinningWheel, View.VISIBLE);
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Only edits the RemoteViews. The caller must still pass them to updateAppWidget for the
     * change to appear, as both redraw loops do.
     */
    private void stopShowingProgress(RemoteViews views) {
        views.setViewVisibility(R.id.WidgetRefreshButton, View.VISIBLE);
        views.setViewVisibility(R.id.WidgetSpinningWheel, View.GONE);
    }



}
