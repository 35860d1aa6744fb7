/*
 * Runs as queued background work that redraws widgets around one spot-list request. onHandleWork
 * reads each widget's saved spot id, draws each widget once, then requests all nonzero ids
 * together and blocks on requestLatch. Either listener callback rebuilds every widget from the
 * same appWidgetIds and spotIds arrays, pushes it through manager, and counts the latch down so
 * onHandleWork can return. Those fields must be filled before the request starts, because the
 * callbacks read them as soon as it completes.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Refreshes a batch of home-screen widgets with one network request and then redraws each widget.
 * The instance fields carry state from onHandleWork to the listener callbacks, which run while
 * onHandleWork waits for them.
 */
public class WidgetUpdateService extends JobIntentService {
    /**
     * JobIntentService expects one fixed job id per service class, and enqueueWork always uses
     * this one.
     */
    private static final int SERVICE_JOB_ID = 1;
    public static final String EXTRA_WIDGET_IDS = "widget_ids";

    private int[] appWidgetIds;
    private int[] spotIds;
    private AppWidgetManager manager;
    /**
     * Created fresh for each request; a callback counts it down once to release onHandleWork.
     */
    private CountDownLatch requestLatch;

    private SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onInfoLoaded(double[] values) {

        }

        // The spots list itself is not read. Each widget is rebuilt by WidgetBuilder from its
        // widget id and spot id, where position i pairs appWidgetIds[i] with spotIds[i] in the
        // order onHandleWork filled them.
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            WidgetBuilder builder = new WidgetBuilder(getBaseContext());

            int i = 0;
            for(int appWidgetId : appWidgetIds) {
                RemoteViews widgetLayout = builder.buildWidget(appWidgetId, spotIds[i]);
                i++;
                stopShowingProgress(widgetLayout);
                Date date = new Date(System.currentTimeMillis());
                int hours = date.getHours();
                // Logs a 12-hour style time: 14:05 prints "2:05", 12:30 stays "12:30", and 00:07
                // prints "0:07".
                Log.d("WIDGET ", "CURRENT TIME " + String.format("%d:%02d", hours > 12 ? hours - 12 : hours, date.getMinutes()));
                manager.updateAppWidget(appWidgetId, widgetLayout);
            }
            requestLatch.countDown();
            stopSelf();
        }

        @Override
        public void onSpotLoadFailed() {
            WidgetBuilder builder = new WidgetBuilder(getBaseContext());

            int widgetIndex = 0;
            for(int appWidgetId : appWidgetIds) {
                RemoteViews panel = builder.buildWidget(appWidgetId, spotIds[widgetIndex]);
                widgetIndex++;
                stopShowingProgress(panel);
                manager.updateAppWidget(appWidgetId, panel);
            }

            requestLatch.countDown();
            stopSelf();
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }
    };

    public WidgetUpdateService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, WidgetUpdateService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each widget's spot id is stored under "calvarix_widget" plus the widget id. A widget
        // with no stored entry reads as 0.
        SharedPreferences preferences = getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, 0);
        // Assumes the intent carries EXTRA_WIDGET_IDS; the arrays built here are the ones the
        // callbacks iterate.
        appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
        spotIds = new int[appWidgetIds.length];
        // Must be set before the loop, because showProgress uses it.
        manager = AppWidgetManager.getInstance(getBaseContext());
        WidgetBuilder builder = new WidgetBuilder(getBaseContext());
        for (int i = 0; i < spotIds.length; i++) {
            try {

                int appWidgetId = appWidgetIds[i];
                int spotId = preferences.getInt("calvarix_widget" + appWidgetId, 0);
                RemoteViews widgetLayout = builder.buildWidget(appWidgetId,
                        spotId);
                showProgress(widgetLayout, appWidgetId);
                spotIds[i] = spotId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (spotIds.length > 0) {
            StringBuilder sb = new StringBuilder();

            // Zero ids are skipped and each kept id gets a trailing comma, so {12, 0, 34} gives
            // "12,34,". If every id is 0 the list is empty, but the request is still sent.
            for (int id : spotIds) {
                if (id != 0) {
                    sb.append(id);
                    sb.append(",");
                }
            }

            UrlBuilder spotByIdBuilder =
                    new UrlBuilder(getBaseContext(), "/wxengine/rest/spot/getSpotSetByList");

            spotByIdBuilder.addParameter("spot_list", sb.toString());

            Log.d("Widget", "WIDGET Updating Spots: " + sb.toString());
            // THREAD_POOL_EXECUTOR runs the request beside other AsyncTasks instead of in the
            // default serial queue. Results arrive through onSpotSetRequestListener, and this
            // work waits for them, up to a minute, so the job stays active until the widgets are
            // redrawn.
            requestLatch = new CountDownLatch(1);
            new SpotSetRequest(getBaseContext(), 2, onSpotSetRequestListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, spotByIdBuilder);
            try {
                // The return value is ignored, so after 60 seconds the work ends even if no
                // callback arrived. An interrupt also ends the wait and sets the thread's
                // interrupt flag again.
                requestLatch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Pushes the freshly built layout right away, so each widget is redrawn before the network
     * request runs.
     */
    private void showProgress(RemoteViews remoteView, int appWidgetId) {

        manager.updateAppWidget(appWidgetId, remoteView);
    }

    private void stopShowingProgress(RemoteViews remoteView) {

    }

}
