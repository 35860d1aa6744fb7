/*
 * Places the wind widget and the forecast widget through Robolectric's shadow AppWidgetManager and
 * runs their configuration activities as the signed-in backend user. It then checks the views each
 * widget renders. Each test fires the refresh alarm that configuration scheduled, checks which
 * receiver the alarm targets and that the matching service job is pending, then runs that
 * service's work by hand and expects a newly built view. The helpers share state only through the
 * app: the spot id stored in the provider's preferences, the pending jobs and the next scheduled
 * alarm.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.WidgetConfigurationActivity;
import com.calvarix.android.activity.WidgetForecastConfigurationActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;


import java.util.ArrayList;
import java.util.List;

/** The two home-screen widgets, placed through Robolectric's AppWidgetManager and configured as the host does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** Starts the app and signs in the seed's rider, whose favourites the configuration screens list. */
    static StartActivity signedIn() {
        // The backend must be running before startApp and signIn, since both talk to it.
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        AppDriver.signIn("rider@example.com", "windy123");
        return start;
    }

    /** The spot a widget was configured for, as its builder looks it up. */
    static Spot widgetSpot(Context context, int id) {
        // The spot id is stored under "calvarix_widget" followed by the widget id. The read
        // returns 0 when nothing was stored.
        int spotId = context.getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, 0).getInt("calvarix_widget" + id, 0);
        return RequestManager.getInstance(context).getSpotById(spotId);
    }

    /** Places a widget and runs its configuration screen, picking the named favourite. */
    static <T extends Activity> int placeAndConfigure(Class<? extends AppWidgetProvider> provider, int layout, Class<T> configure,
                                                      String favourite) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ApplicationProvider.<Context>getApplicationContext());
        // With views rebuilt on every update, getViewFor returns a new View object after each
        // update, and the assertNotSame checks depend on that.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(provider, layout);
        // Launches the configure activity as a host would, with the new widget id in the intent.
        T conf = AppDriver.show(configure, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = conf.findViewById(R.id.WidgetConfigureList);
        // The favourites list fills asynchronously, so the helper waits for an adapter with at
        // least one row.
        AppDriver.waitUntil("the favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        while (!((Spot) list.getItemAtPosition(row)).getName().equals(favourite)) row++;
        // Simulates a tap on that row. The activity must then have set RESULT_OK.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        return id;
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The pending job for a JobIntentService, once something has queued it. */
    static JobInfo pendingJob(Class<?> service) {
        JobScheduler js = (JobScheduler) ApplicationProvider.<Context>getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Matches on the job's service class name. Returns null when no job is pending for that
        // service.
        for (JobInfo job : js.getAllPendingJobs()) if (job.getService().getClassName().equals(service.getName())) return job;
        return null;
    }

    /** Fires the widget refresh alarm the configuration set and returns what it broadcast. */
    static Intent fireRefreshAlarm() {
        Context app = ApplicationProvider.getApplicationContext();
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();   // the placement's own update
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is taken to be the widget refresh. The assert below fails the
        // test when no alarm is set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("a refresh alarm", alarm);
        PendingIntent operation = alarm.operation;
        try {
            // Sends the alarm's PendingIntent directly instead of moving the clock forward.
            operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The condition is always true. The call is kept only for the waiting AppDriver does
        // before checking, which lets the broadcast be delivered.
        AppDriver.waitUntil("the broadcast", () -> true);
        // Returns the intent saved in the PendingIntent, whose component names the receiver.
        return shadowOf(operation).getSavedIntent();
    }

    @Test
    public void windWidgetShowsTheFavouritesWindRefreshesByAlarmAndOpensTheSpot() throws Exception {
        StartActivity start = signedIn();
        AppWidgetManager manager = AppWidgetManager.getInstance(start);
        int id = placeAndConfigure(CalvaRixWidgetProvider.class, R.layout.widget, WidgetConfigurationActivity.class,
                "Kanaha Beach Park");
        Spot spot = widgetSpot(start, id);

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(spot.getName(), text(widget, R.id.WidgetName));
        // The widget rounds the average and gust speeds to whole numbers, so 12.5 shows as "13".
        assertEquals(String.valueOf(Math.round(spot.getWindSpeedAvg())), text(widget, R.id.WidgetWindSpeed));
        assertEquals(String.valueOf(Math.round(spot.getWindSpeedGust())), text(widget, R.id.WidgetGustSpeed));
        assertEquals(spot.getWindDirectionTxt(), text(widget, R.id.WidgetDirection));

        // the refresh alarm goes to WidgetUpdateReceiver, which queues WidgetUpdateService
        Intent fired = fireRefreshAlarm();
        assertEquals(WidgetUpdateReceiver.class.getName(), fired.getComponent().getClassName());
        assertNotNull(pendingJob(WidgetUpdateService.class));
        // The service is built and created, but its work is run directly on the test thread.
        WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class).create().get();
        View before = shadowOf(manager).getViewFor(id);
        // the job returns only once the widget has been redrawn with the reply
        service.onHandleWork(new Intent().putExtra(WidgetUpdateService.EXTRA_WIDGET_IDS, new int[]{id}));
        // A different View object shows that the update pushed new views.
        assertNotSame(before, shadowOf(manager).getViewFor(id));
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(spot.getName(), text(widget, R.id.WidgetName));

        // a tap opens the spot
        widget.findViewById(R.id.WidgetFrame).performClick();
        Intent opened = AppDriver.nextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The tap's intent carries the spot as a Parcelable under key_spot_bundle.
        assertEquals(spot.getSpotId(), ((Spot) opened.getParcelableExtra("key_spot_bundle")).getSpotId());

        // a station the free member may not see shows the PRO panel, and a tap opens sign-up
        assertTrue(RequestManager.getInstance(start).getSpotById(1001).isUpgradeAvailable());
        // Rebuilds the same widget for spot 1001 directly, skipping configuration.
        new WidgetBuilder(start).updateWidget(id, 1001);
        widget = shadowOf(manager).getViewFor(id);
        // For that spot the normal wind panel is GONE, and the upgrade panel shows the spot's name
        // and a two-line PRO label.
        assertEquals(View.GONE, widget.findViewById(R.id.WidgetWrapper).getVisibility());
        assertEquals("Crissy Field", text(widget, R.id.WidgetNameUpgrade));
        assertEquals("PRO\nStation", text(widget, R.id.WidgetUpgradeLabel));
        widget.findViewById(R.id.WidgetUpgradeLayout).performClick();
        assertEquals(SignUpActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forecastWidgetDrawsModelDataAndRefreshesThroughItsOwnReceiverAndService() throws Exception {
        StartActivity start = signedIn();
        AppWidgetManager manager = AppWidgetManager.getInstance(start);
        int id = placeAndConfigure(CalvaRixForecastWidgetProvider.class, R.layout.forecast_table_holder,
                WidgetForecastConfigurationActivity.class, "Crissy Field");
        Spot spot = widgetSpot(start, id);

        // The forecast table is drawn after configuration returns, so the test waits until its
        // title is filled.
        AppDriver.waitUntil("the forecast table", () -> !text(shadowOf(manager).getViewFor(id), R.id.ForecastSpotTitle).isEmpty());
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(spot.getName(), text(widget, R.id.ForecastSpotTitle));
        assertTrue(text(widget, R.id.HeaderViewText).trim().length() > 0);
        // The table image must be set, which shows that the model data was drawn.
        assertNotNull(((ImageView) widget.findViewById(R.id.ForecastTableViewInsert)).getDrawable());

        Intent fired = fireRefreshAlarm();
        assertEquals(WidgetForecastUpdateReceiver.class.getName(), fired.getComponent().getClassName());
        assertNotNull(pendingJob(WidgetForecastUpdateService.class));
        WidgetForecastUpdateService service = Robolectric.buildService(WidgetForecastUpdateService.class).create().get();
        View before = shadowOf(manager).getViewFor(id);
        // the job, on its own thread as the system runs it, returns only once its model tasks
        // (on the main thread) have redrawn the widget, which then fetches its table
        View[] whenDone = new View[1];
        // Running the work on the test thread, which is the main looper, would block the very
        // tasks the work waits for. waitUntil keeps the looper turning while this thread runs.
        Thread job = new Thread(() -> {
            service.onHandleWork(new Intent().putExtra(WidgetForecastUpdateService.EXTRA_WIDGET_IDS, new int[]{id}));
            // The view is captured as soon as the job returns, before the table fetch can redraw
            // the widget again.
            whenDone[0] = shadowOf(manager).getViewFor(id);
        });
        job.start();
        AppDriver.waitUntil("the forecast job", () -> !job.isAlive());
        assertNotSame(before, whenDone[0]);
        // The table fetch redraws the widget once more, so the test waits until the title shows
        // the spot's name.
        AppDriver.waitUntil("the refreshed forecast widget",
                () -> text(shadowOf(manager).getViewFor(id), R.id.ForecastSpotTitle).equals(spot.getName()));
    }
}
