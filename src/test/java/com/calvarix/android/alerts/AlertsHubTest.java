/*
 * Checks the Compose alert settings against what the backend stores. A menu tap opens the
 * top-level alerts screen, which counts the enabled alerts and saves its first toggle. The
 * per-spot screen saves its government-alert toggle and shows it again when reopened. Saved state
 * is read back over HTTP from userAlertSettings, using the token kept in the wfPrefs store, so
 * each check sees the server's copy rather than the screen's. Server writes are asynchronous, so
 * every check polls with AppDriver.waitUntil.
 */
package com.calvarix.android.alerts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.AssertionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.testing.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The Compose alerts hub (menu "Alerts") and a spot's alert settings, against the stand-in's alert system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FcmHost.class, instrumentedPackages = "com.google.firebase.messaging")
public class AlertsHubTest {
    /**
     * An empty rule: it finds Compose nodes in whatever activities the tests start themselves,
     * which is how both tests launch their screens.
     */
    @Rule public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /** The user's alert settings as the stand-in holds them (alertsystem/userAlertSettings). */
    public static JSONArray settings() throws Exception {
        // The token the app saved at sign-in, so this read is only meaningful after
        // WindAlertsTest.signIn.
        String token = WindAlertsTest.app().getSharedPreferences("wfPrefs", Context.MODE_PRIVATE).getString("token", "");
        URL url = new URL("http://api.forecastservice.example/wxengine/rest/alertsystem/userAlertSettings?wf_token=" + token);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("user_alert_settings");
        }
    }

    static boolean govEnabled() {
        // Reads enabled on the first entry of the settings array; any failure to fetch or parse
        // reads as off, so a wait for a change keeps polling instead of throwing.
        try { return settings().getJSONObject(0).getBoolean("enabled"); } catch (Exception e) { return false; }
    }

    static boolean govSpotEnabled(int spotId) {
        try {
            JSONArray spots = settings().getJSONObject(0).getJSONArray("spots");
            // Linear scan for the spot's entry; a missing spot, a missing spots array or a failed
            // request all return false.
            for (int i = 0; i < spots.length(); i++) {
                if (spots.getJSONObject(i).getInt("spot_id") == spotId) return spots.getJSONObject(i).getBoolean("enabled");
            }
        } catch (Exception e) { }
        return false;
    }

    static void clickRow(StartActivity start, String title) {
        SlidingMenuFragment menu = (SlidingMenuFragment) start.getSupportFragmentManager().findFragmentById(R.id.sliding_root);
        SideMenuAdapter adapter = menu.getAdapter();
        ListView list = menu.getView().findViewById(R.id.menuList);
        // Matches rows by exact title, builds that row's view fresh with no recycled view and
        // clicks its inner button, then drains the main looper so the fragment switch completes
        // before the caller checks R.id.root.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((SideMenuItem) adapter.getItem(i)).getTitle())) {
                adapter.getView(i, null, list).findViewById(R.id.button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    boolean shows(String text) {
        // Exact, case-sensitive text in the merged tree; false for the root check means a screen
        // with no composed content yet counts as not showing the text instead of failing.
        return !FindersKt.onAllNodesWithText(compose, text, false, false, false).fetchSemanticsNodes(false, "").isEmpty();
    }

    @Test
    public void menuAlertsShowsTheSettingsAndSavesAToggle() throws Exception {
        StartActivity start = WindAlertsTest.signIn();
        Alert wind = new Alert();
        wind.setSpotId(WindAlertsTest.CRISSY);
        wind.setToTime(18, 0);
        WindAlertsTest.addAlert(wind);

        clickRow(start, start.getString(R.string.alerts));
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof TopLevelAlertsConfigurationFragment);
        // One enabled alert was added above, so the header count reads 1.
        AppDriver.waitUntil("the alert settings", () -> shows("Manage Alerts (1 Alert Enabled)"));
        assertTrue(shows("Government Alerts") && shows("Wind Alerts"));

        // Read before the click so the wait compares against the server's state at that moment,
        // whichever way the toggle starts.
        boolean before = govEnabled();
        ActionsKt.performClick(compose.onAllNodes(FiltersKt.isToggleable(), false).get(0));
        AppDriver.waitUntil("the toggle saved", () -> govEnabled() != before);
    }

    @Test
    public void aSpotsAlertSettingsShowThatSpotsGovernmentToggle() {
        WindAlertsTest.signIn();
        AlertConfigurationActivity.start(WindAlertsTest.app(), WindAlertsTest.CRISSY, "Crissy Field");
        // The queued intent is used so the activity is built with the spot extras that start put
        // in it.
        ActivityController<AlertConfigurationActivity> first = Robolectric.buildActivity(AlertConfigurationActivity.class, WindAlertsTest.next(AlertConfigurationActivity.class)).setup();
        WindAlertsTest.settle();
        AssertionsKt.assertIsOff(compose.onNode(FiltersKt.isToggleable(), false));
        ActionsKt.performClick(compose.onNode(FiltersKt.isToggleable(), false));
        AppDriver.waitUntil("the spot's setting saved", () -> govSpotEnabled(WindAlertsTest.CRISSY));
        // The first screen is torn down so the next onNode search, which needs exactly one match,
        // finds only the new screen's toggle.
        first.pause().stop().destroy();

        AlertConfigurationActivity.start(WindAlertsTest.app(), WindAlertsTest.CRISSY, "Crissy Field");
        Robolectric.buildActivity(AlertConfigurationActivity.class, WindAlertsTest.next(AlertConfigurationActivity.class)).setup();
        // The reopened screen loads the spot's setting asynchronously, so a failed assertIsOn
        // counts as not yet and is retried.
        AppDriver.waitUntil("the spot's government alerts shown on", () -> {
            try { AssertionsKt.assertIsOn(compose.onNode(FiltersKt.isToggleable(), false)); return true; } catch (AssertionError e) { return false; }
        });
    }
}
