/*
 * Exercises the station detail screen as the map's info window opens it, using the intent that
 * stationIntent builds, which ForecastTableTest also uses. The first test waits for the current
 * wind text and the graph and table bitmaps, then taps each button and checks the intent it starts
 * and the refresh service's start and stop. The second checks that a paid station and alerts send
 * a signed-out user to settings. The third drives AutoUpdateDetailService directly on the main
 * looper's clock to check its tick count for a given auto_refresh period, and that 0 stops it.
 */
package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.activity.GraphLegendActivity;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.data.AutoUpdateDetailService;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Station detail as the map's info window opens it: current wind, graph and table images, its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

    /**
     * Builds the intent with the station id under _id and station_mode set to 1, plus a fixed
     * flags value.
     */
    static Intent stationIntent(int spotId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), StationDetailActivity.class);
        intent.putExtra("_id", spotId);
        intent.putExtra("station_mode", 1);
        intent.setFlags(0x00020000);
        return intent;
    }

    @Test
    public void stationShowsCurrentWindAndForecastImagesAndOpensItsScreens() {
        AppDriver.backend();
        AppDriver.startApp();
        // Keeps the controller so the test can later pause, stop and destroy the screen itself.
        ActivityController<StationDetailActivity> controller =
                Robolectric.buildActivity(StationDetailActivity.class, stationIntent(1003)).setup();
        StationDetailActivity station = controller.get();
        TextView wind = station.findViewById(R.id.DetailWindText);
        ImageButton graph = station.findViewById(R.id.ForecastGraphImage);
        ImageButton table = station.findViewById(R.id.ForecastTableImage);
        // Both images must be BitmapDrawables whose bitmap is set, not just any drawable.
        AppDriver.waitUntil("station images", () -> graph.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) graph.getDrawable()).getBitmap() != null
                && table.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) table.getDrawable()).getBitmap() != null);
        // The wind direction is shown in degrees inside parentheses, here 290°.
        assertTrue(wind.getText().toString(), wind.getText().toString().contains("(290\u00b0)"));

        // a touch on the forecast graph strip leaves the screen running
        View strip = station.findViewById(R.id.ScrollingDetailGraph);
        // A single ACTION_DOWN at point (10, 10) with down and event time 0.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        Application app = ApplicationProvider.getApplicationContext();
        // The station screen starts AutoUpdateDetailService while it runs.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AutoUpdateDetailService.class.getName(), service.getComponent().getClassName());

        table.performClick();
        Intent forecast = AppDriver.nextStartedActivity();
        assertEquals(ScrollingForecastTableViewActivity.class.getName(), forecast.getComponent().getClassName());
        // The table screen gets the station's id, 1003, under _id.
        assertEquals(1003, forecast.getIntExtra("_id", 0));
        station.findViewById(R.id.NearbyTidesButton).performClick();
        Intent tides = AppDriver.nextStartedActivity();
        assertEquals(TideListActivity.class.getName(), tides.getComponent().getClassName());
        // Nearby tides are looked up from the station's latitude, 37.592, passed as spotLat.
        assertEquals(37.592, tides.getDoubleExtra("spotLat", 0), 1e-6);

        station.findViewById(R.id.btnRight2).performClick();
        // btnRight2 opens the popup, and quickAction taps its legend row.
        ForecastTableTest.quickAction(station.getString(R.string.legend));
        assertEquals(GraphLegendActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        station.findViewById(R.id.btnRight2).performClick();
        ForecastTableTest.quickAction(station.getString(R.string.share));
        // Sharing goes through a chooser, so the share text sits in the intent nested under
        // EXTRA_INTENT.
        Intent share = AppDriver.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check the wind at Coyote Point https://app.example/spot/1003", share.getStringExtra(Intent.EXTRA_TEXT));

        // the search key opens the map's search
        station.onSearchRequested();
        Intent search = AppDriver.nextStartedActivity();
        assertEquals(StartActivity.class.getName(), search.getComponent().getClassName());
        // The search key opens StartActivity on the map fragment.
        assertEquals("UniversalMapFragment", search.getStringExtra("change_fragment_key"));

        // leaving the screen stops its refresh timer
        controller.pause().stop();
        // The service stop is recorded at stop, before destroy runs.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(AutoUpdateDetailService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void paidStationAndAlertsAskForSignIn() {
        AppDriver.backend();
        AppDriver.startApp();
        // Station 1001 is a paid station for the signed-out user.
        StationDetailActivity station = AppDriver.show(StationDetailActivity.class, stationIntent(1001));
        TextView viewWindSpeed = station.findViewById(R.id.DetailWindSpeedButton);
        // The button must be visible and show its final label before it is tapped.
        AppDriver.waitUntil("the station's wind speed button", () -> viewWindSpeed.getVisibility() == android.view.View.VISIBLE
                && "View Wind Speed".equals(viewWindSpeed.getText().toString()));
        viewWindSpeed.performClick();
        // The positive button of the sign-in dialog leads to the settings fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("SettingsFragment", AppDriver.nextStartedActivity().getStringExtra(StartActivity.CHANGE_FRAGMENT));

        station.findViewById(R.id.btnRight2).performClick();
        ForecastTableTest.quickAction(station.getString(R.string.alerts));
        // The alerts row, reached through the same popup, also asks for sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("SettingsFragment", AppDriver.nextStartedActivity().getStringExtra(StartActivity.CHANGE_FRAGMENT));
    }

    @Test
    public void refreshTimerMessagesEveryAutoRefreshPeriodAndZeroMeansNever() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // A one-element array lets the handler below count ticks.
        int[] ticks = new int[1];
        Intent intent = new Intent(app, AutoUpdateDetailService.class);
        // Each message the service sends lands on this main-looper handler and adds one tick.
        intent.putExtra(AutoUpdateDetailService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { ticks[0]++; }
        }));
        // commit writes synchronously, so the service sees the 5-minute period when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "5").commit();
        ServiceController<AutoUpdateDetailService> service = Robolectric.buildService(AutoUpdateDetailService.class, intent).create().startCommand(0, 1);
        // With a 5-minute period, 11 minutes on the paused clock covers the ticks at 5 and 10,
        // which is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(2, ticks[0]);
        service.destroy();
        // After destroy, another 10 minutes brings no more ticks, so the timer is cancelled along
        // with the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(2, ticks[0]);

        // "0" means no refresh: the service stops itself as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "0").commit();
        ServiceController<AutoUpdateDetailService> never = Robolectric.buildService(AutoUpdateDetailService.class, intent).create().startCommand(0, 2);
        assertTrue(shadowOf(never.get()).isStoppedBySelf());
    }
}
