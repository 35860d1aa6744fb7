/*
 * Checks that choices made on Settings sub-screens are written to SharedPreferences and shown
 * back, and that the SST overlay and "Fewer ads" choices depend on member data from the backend.
 * The choose helper clicks a Settings row, searches the sub-screen's list for a label, clicks it
 * and asserts the app is back on Settings; tests then read Shell.prefs() and the value TextViews.
 * pickFewerAds does the same for the Ads row, with the row at a fixed position, and returns any
 * upgrade dialog that the pick brought.
 */
package com.calvarix.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.SettingFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.testing.AppDriver;

import standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: a choice made on a sub-screen is saved and read back by the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the sub-screen behind a Settings row, picks the row with this label, and returns to Settings. */
    private static SettingsFragment choose(StartActivity start, SettingsFragment settings, int button, String label) {
        settings.getView().findViewById(button).performClick();
        SettingFragment sub = (SettingFragment) Shell.screen(start);
        ListView rows = sub.getView().findViewById(R.id.listSettings);
        // Scans every row so the caller need not know the choice's position; the first row holding
        // the label is clicked, and no match ends in an AssertionError that names the label.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            View choice = Shell.withText(row, label);
            if (choice != null) {
                choice.performClick();
                assertTrue("back on Settings", Shell.screen(start) instanceof SettingsFragment);
                // Returns the fragment passed in, so callers keep reading its views; the assertion
                // only checks that the current screen is some SettingsFragment.
                return settings;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /**
     * value is the id of the TextView that shows the current choice on Settings.
     */
    private static String shown(SettingsFragment settings, int value) {
        return ((TextView) settings.getView().findViewById(value)).getText().toString();
    }

    @Test
    public void choicesAreSavedAndReadBack() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        SettingsFragment settings = Shell.openSettings(start);

        choose(start, settings, R.id.btnSpeed, Shell.string(R.string.settings_speed_knots));
        // The stored value is a code ("kts") while the screen shows the label ("Knots").
        assertEquals("kts", Shell.prefs().getString("wind_speed_unit", null));
        assertEquals("Knots", shown(settings, R.id.valueSpeed));

        choose(start, settings, R.id.btnTemperature, Shell.string(R.string.settings_temperature_fahrenheit));
        assertEquals("F", Shell.prefs().getString("temperature_unit", null));
        assertEquals("Fahrenheit", shown(settings, R.id.valueTemperature));

        choose(start, settings, R.id.btnSearchOptions, Shell.string(R.string.settings_search_options_live_wind));
        assertEquals("live_wind", Shell.prefs().getString("search_options", null));

        choose(start, settings, R.id.btnWidgetUpdateInterval, Shell.string(R.string.settings_time_4hrs));
        // The 4-hour choice is stored as "240", which matches 4 × 60.
        assertEquals("240", Shell.prefs().getString("widget_update_interval", null));

        choose(start, settings, R.id.btnMapType, Shell.string(R.string.settings_map_type_map));
        // Map type is stored as the label string itself rather than a code.
        assertEquals(Shell.string(R.string.settings_map_type_map), Shell.prefs().getString("map_type", null));

        // A guest may not pick the SST overlay: the upgrade question, then the old overlay again.
        settings.getView().findViewById(R.id.btnMapOverlay).performClick();
        ListView overlays = Shell.screen(start).getView().findViewById(R.id.listSettings);
        // Row 2 of the overlay list holds the SST entry.
        Shell.withText(overlays.getAdapter().getView(2, null, overlays), Shell.string(R.string.settings_map_overlay_sst)).performClick();
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Shell.string(R.string.know_more), org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Shell.screen(start);   // lets the dialog's click run
        // After the upgrade question is declined, map_overlay is "none".
        assertEquals("none", Shell.prefs().getString("map_overlay", null));
        assertTrue(Shell.screen(start) instanceof SettingsFragment);

        // A new Settings screen reads them back.
        Shell.clickRow(start, Shell.string(R.string.search));
        Shell.clickRow(start, Shell.string(R.string.setup_and_help));
        SettingsFragment again = (SettingsFragment) Shell.screen(start);
        AppDriver.waitUntil("the settings", () -> again.getView() != null
                && again.getView().findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals("Knots", shown(again, R.id.valueSpeed));
        assertEquals("Fahrenheit", shown(again, R.id.valueTemperature));
        // Search options shows the label string, not the stored "live_wind".
        assertEquals(Shell.string(R.string.settings_search_options_live_wind), shown(again, R.id.valueSearchOptionSettings));
    }

    /** Picks "Fewer ads" under Settings -> Ads; returns the upgrade question it brought, or null. */
    private static android.app.AlertDialog pickFewerAds(StartActivity start) {
        // Resetting first makes getLatestAlertDialog return null when the pick brings no dialog,
        // instead of an older one.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        Shell.openSettings(start).getView().findViewById(R.id.btnShowAds).performClick();
        ListView rows = Shell.screen(start).getView().findViewById(R.id.listSettings);
        // Row 1 of the Ads list holds "Fewer ads".
        Shell.withText(rows.getAdapter().getView(1, null, rows), Shell.string(R.string.fewer_ads)).performClick();
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void fewerAdsFollowTheBackendsAdsToggleAtSignInAndAtEachStart() {
        // A free member (can_ads_toggle=false at sign-in): the upgrade question, and the choice is undone.
        BackendServer server = AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.signInAndWait(start, AccountTest.USER, AccountTest.PASS);
        android.app.AlertDialog ask = pickFewerAds(start);
        assertEquals(Shell.string(R.string.reduced_ads_upgrade_message), org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the question leaves show_ads at "1".
        assertEquals("1", Shell.prefs().getString("show_ads", null));

        // Raised to Pro, the token check at the next start says can_ads_toggle=true: the choice is kept, also after a restart.
        server.setMemberLevel(AccountTest.USER, 49);
        // A fresh start runs the token check, which picks up the new level.
        start = AppDriver.startApp();
        // No dialog means the pick went through without the upgrade question, and show_ads becomes
        // "0".
        assertEquals(null, pickFewerAds(start));
        assertTrue(Shell.screen(start) instanceof SettingsFragment);
        assertEquals("0", Shell.prefs().getString("show_ads", null));
        // Another fresh start gives a new Settings screen, which must show the kept choice once
        // loaded.
        SettingsFragment settings = Shell.openSettings(AppDriver.startApp());
        AppDriver.waitUntil("the ads value", () -> Shell.string(R.string.fewer_ads).equals(shown(settings, R.id.valueShowAds)));

        // Back to free: the token check takes the toggle away again.
        server.setMemberLevel(AccountTest.USER, 2);
        // With level 2 the next start's token check brings the question back, and show_ads ends at
        // "1".
        start = AppDriver.startApp();
        assertTrue(pickFewerAds(start) != null);
        assertEquals("1", Shell.prefs().getString("show_ads", null));
    }
}
