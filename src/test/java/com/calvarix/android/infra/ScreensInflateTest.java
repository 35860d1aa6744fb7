/*
 * Smoke-tests that every listed activity and every side-menu row opens without throwing and shows
 * something. Both tests record one failure line per broken screen instead of stopping at the
 * first. They then assert once on the joined list, so a single run reports every broken screen.
 * The cause helper shortens each stack trace to the throwable itself, the frames from com.calvarix
 * code and the "Caused by" lines.
 */
package com.calvarix.android.infra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.AlertTimeRangeDialog;
import com.calvarix.android.AlertWindSpeedDialog;
import com.calvarix.android.InitialSetupDialog;
import com.calvarix.android.R;
import com.calvarix.android.activity.*;
import com.calvarix.android.alerts.AlertConfigurationActivity;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Every screen inflates its layouts, with the extras the app gives it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensInflateTest {

    @Test
    public void everyDeclaredActivityStartsWithItsLayout() {
        AppDriver.backend();
        Application app = ApplicationProvider.getApplicationContext();
        Spot spot = new Spot();
        spot.setSpotId(1001);
        spot.setName("Crissy Field");
        spot.setType(1);
        spot.setLatitude(37.806);
        spot.setLongitude(-122.465);
        // One spot and one settings object serve every intent below that needs them.
        MapSettingsControl settings = new MapSettingsControl("satellite", 0, 0, 0, Arrays.asList("NAM"));

        // LinkedHashMap keeps insertion order, so screens open and failures are reported in the
        // order listed.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(AlertSetupActivity.class, intent(app, AlertSetupActivity.class).putExtra("_id", 1001).putExtra("alertStationName", "Crissy Field"));
        screens.put(DailyBriefingsDetailViewActivity.class, intent(app, DailyBriefingsDetailViewActivity.class).putExtra("forecastID", 1).putExtra("forecastName", "Bay Area"));
        screens.put(ForecastFeedbackActivity.class, intent(app, ForecastFeedbackActivity.class).putExtra("mForecastId", 1).putExtra("mPublishedForecastId", 1));
        screens.put(FreeSignUpActivity.class, intent(app, FreeSignUpActivity.class));
        screens.put(GeneralConditionsActivity.class, intent(app, GeneralConditionsActivity.class).putExtra("spotName", "Crissy Field")
                .putExtra("spotDate", "Today").putExtra("spotSpeed", "17").putExtra("spotOther", "Sunny"));
        screens.put(GraphLegendActivity.class, intent(app, GraphLegendActivity.class));
        screens.put(MapSettingsActivity.class, intent(app, MapSettingsActivity.class).putExtra("settings_class", settings));
        screens.put(MembershipDetailActivity.class, intent(app, MembershipDetailActivity.class).putExtra("title", "Gold").putExtra("description", "All data"));
        screens.put(MembershipMatrixActivity.class, intent(app, MembershipMatrixActivity.class).putExtra("membership_level", "46"));
        screens.put(MetadataActivity.class, intent(app, MetadataActivity.class).putExtra("spotSourceMessage", "Station data"));
        screens.put(PaidSignUpActivity.class, intent(app, PaidSignUpActivity.class).putExtra("payment_level", "46"));
        screens.put(ScrollingForecastTableViewActivity.class, spotIntent(app, ScrollingForecastTableViewActivity.class, spot));
        screens.put(ScrollingGraphViewActivity.class, spotIntent(app, ScrollingGraphViewActivity.class, spot));
        screens.put(SignUpActivity.class, intent(app, SignUpActivity.class));
        screens.put(SpotDetailActivity.class, intent(app, SpotDetailActivity.class).putExtra("key_spot_bundle", spot));
        screens.put(StationDetailActivity.class, intent(app, StationDetailActivity.class).putExtra("_id", 1001).putExtra("station_mode", 0));
        screens.put(TideDetailActivity.class, intent(app, TideDetailActivity.class).putExtra("tideName", "San Francisco, Golden Gate"));
        screens.put(TideListActivity.class, intent(app, TideListActivity.class).putExtra("spotLat", 37.806).putExtra("spotLon", -122.465));
        screens.put(OnsiteReportActivity.class, intent(app, OnsiteReportActivity.class).putExtra("onsite_report_lat_key", 37.806).putExtra("onsite_report_lon_key", -122.465));
        screens.put(LoginDialogActivity.class, intent(app, LoginDialogActivity.class));
        screens.put(MembershipRequiredActivity.class, intent(app, MembershipRequiredActivity.class));
        screens.put(AlertTimeRangeDialog.class, intent(app, AlertTimeRangeDialog.class).putExtra("fromHour", 7).putExtra("toHour", 18).putExtra("fromMinute", 0).putExtra("toMinute", 30));
        screens.put(AlertWindSpeedDialog.class, intent(app, AlertWindSpeedDialog.class).putExtra("alertMaxThreshold", 9999).putExtra("alertMinThreshold", 15));
        screens.put(InitialSetupDialog.class, intent(app, InitialSetupDialog.class));
        screens.put(AlertConfigurationActivity.class, intent(app, AlertConfigurationActivity.class));
        screens.put(WidgetConfigurationActivity.class, intent(app, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        screens.put(WidgetForecastConfigurationActivity.class, intent(app, WidgetForecastConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));

        List<String> failures = new ArrayList<>();
        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            try {
                // Anything thrown while the screen is shown becomes a failure line for that
                // screen, and the loop goes on to the next one.
                Activity activity = AppDriver.show(screen.getKey(), screen.getValue());
                // android.R.id.content is the frame that setContentView fills; with no children
                // there, no layout was set.
                ViewGroup content = activity.findViewById(android.R.id.content);
                // LoginDialogActivity and MembershipRequiredActivity only pass a message on and finish.
                if (content.getChildCount() == 0 && !activity.isFinishing()) failures.add(screen.getKey().getSimpleName() + ": no content view");
            } catch (Throwable t) {
                // Throwable rather than Exception, so Errors raised while showing a screen are
                // recorded too.
                failures.add(screen.getKey().getSimpleName() + ": " + cause(t));
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void everySideMenuRowShowsItsScreen() {
        AppDriver.backend();
        Application app = ApplicationProvider.getApplicationContext();
        StartActivity start = AppDriver.startApp();
        ListView menu = start.findViewById(R.id.menuList);
        // The menu list wraps its row adapter in a HeaderViewListAdapter, so the inner adapter is
        // taken to count only menu rows and index them from 0.
        BaseAdapter rows = (BaseAdapter) ((HeaderViewListAdapter) menu.getAdapter()).getWrappedAdapter();
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's view is built fresh from the adapter and its Button is clicked directly,
            // rather than by tapping the list.
            Button row = rows.getView(i, null, menu).findViewById(R.id.button);
            String name = row.getText().toString();
            // Drains every earlier started-activity intent, so the one read after this click
            // belongs to this row.
            while (shadowOf(app).getNextStartedActivity() != null) { }
            try {
                // The menu is opened again before every click, so each row is clicked from the
                // same open state.
                start.getSlidingMenu().showMenu();
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent opened = shadowOf(app).getNextStartedActivity();
                Fragment shown = start.getSupportFragmentManager().findFragmentById(R.id.root);
                // A row passes if it started an activity or left a fragment with a view in
                // R.id.root.
                if (opened == null && (shown == null || shown.getView() == null)) failures.add(name + ": nothing shown");
            } catch (Throwable t) {
                failures.add(name + ": " + cause(t));
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private static Intent intent(Application app, Class<?> type) {
        return new Intent(app, type);
    }

    /**
     * Puts the spot's id, its name under two keys, and the spot itself in the extras the forecast
     * table and graph screens are given.
     */
    private static Intent spotIntent(Application app, Class<?> type, Spot spot) {
        return intent(app, type).putExtra("_id", spot.getSpotId()).putExtra("spotName", spot.getName())
                .putExtra("key_spot", spot).putExtra("key_spot_name", spot.getName());
    }

    /**
     * Builds a short cause line: the throwable's toString, then only the stack lines that mention
     * com.calvarix frames or start with "Caused by". Each kept line is trimmed and indented, so a
     * failure points at app code.
     */
    private static String cause(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        String[] lines = trace.toString().split("\n");
        StringBuilder out = new StringBuilder(t.toString());
        for (String l : lines) if (l.contains("at com.calvarix") || l.startsWith("Caused by")) out.append("\n    ").append(l.trim());
        return out.toString();
    }
}
