/*
 * Robolectric tests of how the app starts and how the side menu routes. One test covers the splash
 * warning when the backend is down. Another covers the first-run setup dialog saving unit
 * preferences. Others check that menu rows open their screens and the last one reopens after a
 * restart, that remote config and feature lists are saved at start and used in a page URL, and
 * that intent-only activities either finish or show their extras. A last test checks the
 * openSettings intent bringing the shell to Settings. Before each test, a private static flag on
 * StartActivity is cleared by reflection so the setup dialog can appear again.
 */
package com.calvarix.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.InitialSetupDialog;
import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SplashActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.testing.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The start (splash, first run, remote config) and the side menu's rows. */
@RunWith(RobolectricTestRunner.class)
public class StartShellTest {

    @Before
    public void freshProcess() throws Exception {
        // StartActivity keeps "setup shown" for the life of the process; each test is a new install.
        Field shown = StartActivity.class.getDeclaredField("initialDialogIsShown");
        // The field is private, so access must be opened. Passing null to setBoolean addresses the
        // static field. Without this reset, any test after the first would not see the setup
        // intent.
        shown.setAccessible(true);
        shown.setBoolean(null, false);
    }

    @Test
    public void backendDownShowsTheSplashWarningInsteadOfTheShell() {
        // With the backend stopped, the splash's startup request fails and the warning dialog
        // appears.
        AppDriver.backend().stop();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            AppDriver.waitUntil("the warning dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(Shell.string(R.string.first_run_app), shadowOf(warning).getMessage().toString());
            // While the warning shows, no activity has been started, so the shell never opens.
            assertNull(shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedActivity());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the click handler run, which finishes the splash.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(splash.get().isFinishing());
        } finally {
            // Calls AppDriver.backend() again, as the other tests do at their start. Because this
            // sits in finally, it runs even after a failed assertion.
            AppDriver.backend();
        }
    }

    @Test
    public void firstRunOpensInitialSetupWhoseUnitsAreSaved() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // On a first start the shell opens on the wind list search screen and queues the setup
        // activity as a separate intent.
        assertTrue(Shell.screen(start) instanceof WindListSearchFragment);
        Intent setup = AppDriver.nextStartedActivity();
        assertEquals(InitialSetupDialog.class.getName(), setup.getComponent().getClassName());
        InitialSetupDialog dialog = AppDriver.show(InitialSetupDialog.class, setup);
        // The activity button opens the primary-activity picker, whose choice is saved.
        dialog.findViewById(R.id.InitialSetupActivityButton).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicks position 4 of the picker list. The next line shows that this entry is stored as
        // "Fish".
        picker.getListView().performItemClick(null, 4, 4);
        assertEquals("Fish", Shell.prefs().getString("primary_activity", null));
        // The Ok button is found by its text in the decor view, not by an id.
        Shell.withText(dialog.getWindow().getDecorView(), Shell.string(R.string.Ok)).performClick();
        assertTrue(dialog.isFinishing());
        // No unit was picked in this test, so these are the values the dialog saves without a
        // choice.
        assertEquals("kts", Shell.prefs().getString("wind_speed_unit", null));
        assertEquals("mi", Shell.prefs().getString("distance_unit", null));
        assertEquals("F", Shell.prefs().getString("temperature_unit", null));   // as Settings -> Temperature stores it
        assertEquals("Fish", Shell.prefs().getString("primary_activity", null));

        // A later start does not open it again.
        AppDriver.startApp();
        // The second start queued no activity, so the setup dialog appears only once per install.
        assertNull(shadowOf(start.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")   // the whole menu list on screen
    public void menuRowsOpenTheirScreensAndTheLastRowReopensOnTheNextStart() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // Consumes the setup intent, so later nextStartedActivity calls return what the menu rows
        // start.
        AppDriver.nextStartedActivity();   // first-run setup

        Shell.clickRow(start, Shell.string(R.string.storm_tracker));
        assertTrue(Shell.screen(start) instanceof StormSelectorFragment);
        Shell.clickRow(start, Shell.string(R.string.setup_and_help));
        assertTrue(Shell.screen(start) instanceof SettingsFragment);
        // Choosing a row also closes the sliding menu.
        assertFalse(start.getMenu().isMenuShowing());
        // The adapter highlights the chosen row, whose text is the row title.
        assertEquals(Shell.string(R.string.setup_and_help),
                ((android.widget.TextView) Shell.menu(start).getAdapter().getCurrentHighlidedView()).getText().toString());

        Shell.clickRow(start, Shell.string(R.string.buy_weather_station));
        // This row starts an outside view intent instead of switching the screen fragment.
        assertEquals("https://shop.example/buy-station", AppDriver.nextStartedActivity().getDataString());
        // A guest (level 0) is offered the upgrade; its row opens the membership screen.
        String upgrade = Shell.rows(start).get(0);
        assertEquals(Shell.string(R.string.search), Shell.rows(start).get(1));
        Shell.clickRow(start, upgrade);
        assertEquals(SignUpActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());

        // Setup & Help is the last row picked before finishing, so the restarted shell must open
        // on Settings.
        Shell.clickRow(start, Shell.string(R.string.setup_and_help));
        start.finish();
        StartActivity again = AppDriver.startApp();
        assertTrue(Shell.screen(again) instanceof SettingsFragment);
    }

    @Test
    public void remoteConfigAndFeatureListsAreReadAtStartAndUsed() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // The stored storm-center id must match exactly. The test later checks that the page URL
        // contains it.
        AppDriver.waitUntil("the remote config", () -> "standin-1".equals(Shell.prefs().getString("storm_center_cb_id", null)));
        // Feature lists are stored as comma-joined ids. This one is awaited because it arrives
        // with the same start requests as the other two.
        AppDriver.waitUntil("the feature lists", () -> "49,56".equals(Shell.prefs().getString("sstArrayList", null)));
        assertEquals("46,49,56", Shell.prefs().getString("chartsArrayList", null));
        assertEquals("46,49,56", Shell.prefs().getString("adsArrayList", null));

        Shell.clickRow(start, Shell.string(R.string.storm_tracker));
        // Takes the first WebView in the screen's view tree, which is the page the storm tracker
        // row loaded.
        WebView page = Shell.find(Shell.screen(start).getView(), WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL includes the stored id in its path, showing that the remote config value
        // is used.
        assertTrue(url, url.startsWith("https://web.forecastservice.example/storm-center/standin-1/index.html?"));
    }

    @Test
    public void screensNothingStartsWorkWhenStartedByAnIntent() {
        android.content.Context app = ApplicationProvider.getApplicationContext();
        // heard[0] counts login-success broadcasts and heard[1] counts upgrade-request broadcasts.
        // An array lets the anonymous receivers update the counts.
        int[] heard = new int[2];
        androidx.localbroadcastmanager.content.LocalBroadcastManager local = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app);
        local.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) { heard[0]++; }
        }, new android.content.IntentFilter("WF_LOGIN_SUCCESS"));
        local.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) { heard[1]++; }
        }, new android.content.IntentFilter("WF_UPGRADE_REQ"));
        for (Class<?> c : new Class<?>[]{com.calvarix.android.activity.LoginDialogActivity.class, com.calvarix.android.activity.MembershipRequiredActivity.class,
                com.calvarix.android.activity.MetadataActivity.class, com.calvarix.android.activity.GeneralConditionsActivity.class,
                com.calvarix.android.activity.MapSettingsActivity.class}) {
            // Each of the five activities must resolve through the package manager, which means it
            // is declared for the app.
            assertTrue(c.getName(), app.getPackageManager().resolveActivity(new Intent(app, c), 0) != null);
        }
        // Both activities finish as soon as they are set up. The counts below show that each sent
        // its local broadcast exactly once.
        assertTrue(Robolectric.buildActivity(com.calvarix.android.activity.LoginDialogActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(com.calvarix.android.activity.MembershipRequiredActivity.class).setup().get().isFinishing());
        // Local broadcasts are delivered on the main looper, so it is idled before the counts are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);
        assertEquals(1, heard[1]);

        android.app.Activity meta = AppDriver.show(com.calvarix.android.activity.MetadataActivity.class,
                new Intent().putExtra("spotName", "Crissy Field").putExtra("spotSourceMessage", "NOAA buoy"));
        // The spot source message from the extras must appear among the texts the activity shows.
        assertTrue(AppDriver.shownTexts(meta.getWindow().getDecorView()).toString().contains("NOAA buoy"));
        android.app.Activity conditions = AppDriver.show(com.calvarix.android.activity.GeneralConditionsActivity.class,
                new Intent().putExtra("spotName", "Crissy Field").putExtra("spotDate", "today").putExtra("spotOther", "sunny").putExtra("spotSpeed", "18 kts"));
        assertTrue(AppDriver.shownTexts(conditions.getWindow().getDecorView()).toString().contains("18 kts"));
        // A MapSettingsControl passed under SETTINGS_CLASS is enough for the activity to stay
        // open.
        com.calvarix.android.data.MapSettingsControl control = new com.calvarix.android.data.MapSettingsControl("map", 1, 0, 50, new java.util.ArrayList<>());
        android.app.Activity mapSettings = AppDriver.show(com.calvarix.android.activity.MapSettingsActivity.class,
                new Intent().putExtra(com.calvarix.android.activity.MapSettingsActivity.SETTINGS_CLASS, control));
        assertFalse(mapSettings.isFinishing());
    }

    @Test
    public void openSettingsFromAnotherScreenBringsTheShellToSettings() {
        AppDriver.backend();
        ActivityController<StartActivity> shell = Robolectric.buildActivity(StartActivity.class,
                AppDriver.launch(new Intent(Intent.ACTION_MAIN))).setup();
        // openSettings starts one or more intents. The loop skips the others until it reaches the
        // one aimed at StartActivity.
        StartActivity.openSettings(shell.get());
        Intent open = AppDriver.nextStartedActivity();
        while (!StartActivity.class.getName().equals(open.getComponent().getClassName())) open = AppDriver.nextStartedActivity();
        // Delivers that intent to the running shell as a new intent, instead of building a second
        // activity.
        shell.newIntent(open);
        assertTrue(Shell.screen(shell.get()) instanceof SettingsFragment);
        // The saved menu selection becomes 12, the value this test expects for Settings.
        assertEquals(12, Shell.prefs().getInt("currentSelectedMenuItem", -1));
    }
}
