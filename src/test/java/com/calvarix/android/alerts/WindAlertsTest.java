/*
 * Exercises the legacy wind alert editor, AlertSetupActivity, through its real dialogs and checks
 * the results against alerts read back from the backend with the app's own AlertRequest. Static
 * helpers sign in, store alerts, pull the next started activity out of Robolectric's queue and
 * wait for AsyncTask work, and AlertListsTest and AlertsHubTest reuse them. The flows run from the
 * spot's Compose bell screen into the setup screen, then through the speed and time dialog
 * activities, whose results are fed back by hand, and the days, directions, frequency and enabled
 * pickers, which are plain AlertDialogs.
 */
package com.calvarix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.AlertTimeRangeDialog;
import com.calvarix.android.AlertWindSpeedDialog;
import com.calvarix.android.R;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.testing.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Wind alerts (legacy): create from a spot's bell, edit, turn off and on, delete; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class WindAlertsTest {
    /**
     * Empty rule used by click(), so Compose text lookups reach the bell screen started through
     * open().
     */
    @Rule public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Spot id used for every alert in these tests; the screens show it as Crissy Field.
     */
    public static final int CRISSY = 1001;

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Starts the app and signs in the seed's free account from the menu's sign-in dialog, as a user does. */
    public static StartActivity signIn() {
        // The backend is set up before launch, and settle waits for the launch's own requests so
        // the menu is in place before its sign-in row is clicked.
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        settle();
        SlidingMenuFragment menu = (SlidingMenuFragment) start.getSupportFragmentManager().findFragmentById(R.id.sliding_root);
        menu.getView().findViewById(R.id.left_menu_sign_in).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.AuthDialogUsername)).setText("rider@example.com");
        ((EditText) dialog.findViewById(R.id.AuthDialogPassword)).setText("windy123");
        dialog.findViewById(R.id.AuthDialogPositiveButton).performClick();
        // Sign-in runs in the background; the second settle lets the requests it sets off finish
        // before callers go on.
        AppDriver.waitUntil("sign-in", () -> RequestManager.getInstance(start).isSignedIn());
        settle();
        return start;
    }

    /** The user's alerts as alert/getAlerts gives them, read by the app's AlertRequest. */
    static List<Alert> storedAlerts() {
        // An array so the anonymous Handler can set the flag; any message counts as done, whether
        // the request worked or not.
        boolean[] done = new boolean[1];
        Handler h = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) { done[0] = true; }
        };
        new AlertRequest(app(), h).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new UrlBuilder(app(), "/wxengine/rest/alert/getAlerts").addParameter("device_type_ids", 5));
        AppDriver.waitUntil("alerts", () -> done[0]);
        // The alerts come from AllAlertsFragment's static list, not from the message, so callers
        // see whatever the request left there.
        return AllAlertsFragment.alertsList;
    }

    /** Runs a dialog activity the setup screen asked for and hands its result back. */
    static <T extends Activity> T answer(AlertSetupActivity setup, Class<T> type) {
        // This takes the request off the queue, so callers that need the intent for returnResult
        // peek at it first.
        Intent asked = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), asked.getComponent().getClassName());
        T dialog = AppDriver.show(type, asked);
        return dialog;
    }

    static void returnResult(AlertSetupActivity setup, Activity dialog, Intent asked) {
        // Hands the dialog activity's result code and data straight to the setup screen, as the
        // system would once the dialog finishes, then runs what that posts on the main thread.
        shadowOf(setup).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the activity the app asked for next, skipping others it started on the way. */
    static <T extends Activity> T open(Class<T> type) {
        return AppDriver.show(type, next(type));
    }

    public static Intent next(Class<?> type) {
        Intent next;
        // Discards started intents until one names the wanted class; intents with no component,
        // such as implicit ones, are skipped.
        do next = AppDriver.nextStartedActivity(); while (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Lets the requests running on AsyncTask's pool finish and their results arrive. */
    static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // AsyncTask's pool is a ThreadPoolExecutor, so idle means no running task and nothing
        // queued; the looper is drained afterwards because results are posted to the main thread.
        AppDriver.waitUntil("background requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Ticks rows of the multi-choice dialog just opened (laid out first, as the user sees it). */
    static AlertDialog tick(int... rows) {
        // Idled first so the dialog's list has laid out its rows, which getChildAt needs to exist.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // Each click toggles a row, so rows listed here flip from their current state; the
        // positive button then applies the choice.
        for (int r : rows) list.performItemClick(list.getChildAt(r), r, r);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void createFromTheSpotBellIsStoredAsSet() {
        signIn();
        // Speeds are shown in knots while the backend stores mph, which the checks below rely on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("wind_speed_unit", "kts").commit();
        openBell();
        AlertSetupActivity setup = windAlertRow();
        assertEquals("Add Alert", text(setup, R.id.AddSaveAlert));

        // speed: 12 to 25 kts, gusts
        setup.findViewById(R.id.AlertSectionSpeed).performClick();
        // Peeked, not taken, so the same intent can be passed to returnResult after answer has
        // consumed it.
        Intent asked = shadowOf(setup).peekNextStartedActivityForResult().intent;
        AlertWindSpeedDialog speed = answer(setup, AlertWindSpeedDialog.class);
        ListView min = speed.findViewById(R.id.AlertWindSpeedList), max = speed.findViewById(R.id.AlertWindSpeedList2);
        min.performItemClick(null, 12, 12);
        max.performItemClick(null, 26, 26);
        ((android.view.ViewGroup) speed.findViewById(R.id.AlertWindSpeedRadioAvg).getParent()).getChildAt(1).performClick();
        speed.findViewById(R.id.AlertWindSpeedButtonOK).performClick();
        returnResult(setup, speed, asked);

        // time: 07:30 to 19:15
        setup.findViewById(R.id.AlertSectionTime).performClick();
        asked = shadowOf(setup).peekNextStartedActivityForResult().intent;
        AlertTimeRangeDialog time = answer(setup, AlertTimeRangeDialog.class);
        time.findViewById(R.id.AlertTimeRangeButtonFrom).performClick();
        pickTime(7, 30);
        time.findViewById(R.id.AlertTimeRangeButtonTo).performClick();
        pickTime(19, 15);
        time.findViewById(R.id.AlertTimeRangeButtonOK).performClick();
        returnResult(setup, time, asked);

        // days: Sunday off; directions: keep only N and W
        setup.findViewById(R.id.AlertSectionDays).performClick();
        // Unticking row 0 leaves the six stored days 0 to 5.
        tick(0);
        setup.findViewById(R.id.AlertSectionDirection).performClick();
        // All sixteen directions start ticked, so unticking every row but 0 and 12 leaves N and W,
        // stored as [0, 12].
        tick(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15);
        assertEquals("N, W", text(setup, R.id.AlertDirections));

        setup.findViewById(R.id.AddSaveAlert).performClick();
        // The screen finishing is taken as the save being done.
        AppDriver.waitUntil("the alert to be added", setup::isFinishing);

        List<Alert> alerts = storedAlerts();
        assertEquals(1, alerts.size());
        Alert a = alerts.get(0);
        assertEquals(CRISSY, a.getSpotId());
        assertEquals("07:30-19:15", a.getFromTime() + "-" + a.getToTime());
        // Worked conversion: 12 kts × 1.15078 = 13.8, rounded to 14 mph; 25 kts = 28.8, rounded to
        // 29.
        assertEquals(14, a.getWindMin());   // 12 kts in mph
        assertEquals(29, a.getWindMax());   // 25 kts in mph
        // 2 follows from choosing the second radio option, gusts, in the speed dialog.
        assertEquals(2, a.getTrigger());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), a.getDays());
        assertEquals(Arrays.asList(0, 12), a.getDirections());
        assertTrue(a.isEnabled());
    }

    /** Stores an alert for this device the way AlertSetupActivity does: devices first, then addAlert. */
    public static void addAlert(Alert a) {
        boolean[] done = new boolean[1];
        // The device record comes first because its id must be on the alert before addAlert; done
        // is set only when the add reply's what is 1, so any other reply leaves the wait running.
        RequestManager.getInstance(app()).getAlertDevice(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                a.setAlertDeviceId(((com.calvarix.android.data.AlertDevice) m.obj).getId());
                RequestManager.getInstance(app()).addAlert(a, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message r) { done[0] = r.what == 1; }
                });
            }
        });
        AppDriver.waitUntil("the alert stored", () -> done[0]);
    }

    /** The spot's bell screen; its "Wind Alert" row opens the alert setup. */
    static void openBell() {
        AlertConfigurationActivity.start(app(), CRISSY, "Crissy Field");
        // start only asks for the activity; open builds it from the queued intent.
        open(AlertConfigurationActivity.class);
    }

    AlertSetupActivity windAlertRow() {
        click("Wind Alert");
        AlertSetupActivity setup = open(AlertSetupActivity.class);
        // Lets the setup screen's own loading requests finish so its fields hold the stored alert
        // before they are read.
        settle();
        return setup;
    }

    @Test
    public void editTurnOffAndDeleteFromTheSpotBell() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("wind_speed_unit", "kts").commit();
        Alert stored = new Alert();
        stored.setSpotId(CRISSY);
        stored.setFromTime(7, 30);
        stored.setToTime(19, 15);
        stored.setWindMin(14, "mph");
        stored.setWindMax(29, "mph");
        stored.setTrigger(2);
        stored.setFrequency(60);
        stored.getDays().addAll(Arrays.asList(0, 1, 2, 3, 4, 5));
        stored.getDirections().addAll(Arrays.asList(0, 12));
        // Stored with the same values the create test saves, so the editor must convert back: 14
        // mph / 1.15078 = 12.2, shown as 12 kts; 29 mph = 25.2, shown as 25 kts.
        addAlert(stored);

        // the bell opens the existing alert with its settings in the user's unit
        openBell();
        AlertSetupActivity setup = windAlertRow();
        // An existing alert for the spot switches the button from Add to Save.
        assertEquals("Save Alert", text(setup, R.id.AddSaveAlert));
        assertEquals("12 kts|25 kts|07:30|19:15|N, W", text(setup, R.id.AlertMinimum) + "|" + text(setup, R.id.AlertMaximum)
                + "|" + text(setup, R.id.AlertBegin) + "|" + text(setup, R.id.AlertEnd) + "|" + text(setup, R.id.AlertDirections));

        // every 2 hours, saved from the menu: updateAlert keeps the rest as it was
        setup.findViewById(R.id.AlertSectionFrequency).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 of the frequency list stores 120, every two hours; item 1 below stores 60.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(setup).clickMenuItem(R.id.SaveMenuItem);
        AppDriver.waitUntil("the alert to be updated", setup::isFinishing);
        Alert a = storedAlerts().get(0);
        assertEquals(120, a.getFrequency());
        // Only the frequency differs, so the update must send the other fields unchanged.
        assertEquals("14-29 07:30-19:15 [0, 12]", a.getWindMin() + "-" + a.getWindMax() + " " + a.getFromTime() + "-" + a.getToTime() + " " + a.getDirections());

        // only the frequency changed, then Back: the screen asks, and Save keeps the change
        AlertSetupActivity backed = windAlertRow();
        backed.findViewById(R.id.AlertSectionFrequency).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Back with an unsaved change raises a confirm dialog instead of closing; its positive
        // button saves.
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the alert to be updated", backed::isFinishing);
        // Polled because the stored value can lag behind the screen closing.
        AppDriver.waitUntil("the new frequency stored", () -> storedAlerts().get(0).getFrequency() == 60);

        // turned off on the spot, then deleted
        setup = windAlertRow();
        setup.findViewById(R.id.AlertSectionEnabledInner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the enabled list is No; the change is stored without pressing Save, as
        // storedAlerts shows right after.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // A copy because setup is reassigned above and a lambda needs an effectively final
        // variable.
        AlertSetupActivity shown = setup;
        AppDriver.waitUntil("the alert turned off", () -> text(shown, R.id.AlertEnabled).equals(shown.getString(R.string.no)));
        assertEquals(false, storedAlerts().get(0).isEnabled());
        setup.findViewById(R.id.DeleteAlert).performClick();
        AppDriver.waitUntil("the alert to be deleted", shown::isFinishing);
        assertTrue(storedAlerts().isEmpty());
    }

    @Test
    public void refusedSpeedAndTimeRangesAndEmptyDirectionAndDayChoicesFallBack() {
        // No sign-in: these rules are checked on the screen alone and nothing is saved.
        AppDriver.backend();
        AlertsManagerKt.goToNewAlertSetupActivity(app(), "Crissy Field", CRISSY);
        AlertSetupActivity setup = open(AlertSetupActivity.class);

        // a maximum not above the minimum becomes "Any"
        setup.findViewById(R.id.AlertSectionSpeed).performClick();
        Intent asked = shadowOf(setup).peekNextStartedActivityForResult().intent;
        AlertWindSpeedDialog speed = answer(setup, AlertWindSpeedDialog.class);
        ((ListView) speed.findViewById(R.id.AlertWindSpeedList)).performItemClick(null, 20, 20);
        ((ListView) speed.findViewById(R.id.AlertWindSpeedList2)).performItemClick(null, 16, 16);
        speed.findViewById(R.id.AlertWindSpeedButtonOK).performClick();
        returnResult(setup, speed, asked);
        // 20 then 16 puts the maximum below the minimum, so the screen shows a toast and falls
        // back to Any.
        assertEquals(setup.getString(R.string.MinimumSmallerThanMaximum), ShadowToast.getTextOfLatestToast());
        assertEquals("Any", text(setup, R.id.AlertMaximum));

        // an end not after the start (overnight) resets the range to 06:00-18:00
        setup.findViewById(R.id.AlertSectionTime).performClick();
        asked = shadowOf(setup).peekNextStartedActivityForResult().intent;
        AlertTimeRangeDialog time = answer(setup, AlertTimeRangeDialog.class);
        time.findViewById(R.id.AlertTimeRangeButtonFrom).performClick();
        pickTime(22, 0);
        time.findViewById(R.id.AlertTimeRangeButtonTo).performClick();
        pickTime(2, 0);
        time.findViewById(R.id.AlertTimeRangeButtonOK).performClick();
        returnResult(setup, time, asked);
        // 22:00 to 02:00 crosses midnight and is refused rather than taken as overnight, so the
        // range goes back to 06:00-18:00.
        assertEquals(setup.getString(R.string.StartTimeMustBePriorEndTime), ShadowToast.getTextOfLatestToast());
        assertEquals("06:00-18:00", text(setup, R.id.AlertBegin) + "-" + text(setup, R.id.AlertEnd));

        // unticking every direction keeps the ones chosen before
        String before = text(setup, R.id.AlertDirections);
        setup.findViewById(R.id.AlertSectionDirection).performClick();
        // Toggling every row off would leave no direction, so the choice is ignored and the
        // earlier set, starting N, NNE, NE, stays.
        tick(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        assertEquals(before, text(setup, R.id.AlertDirections));
        assertTrue(before.startsWith("N, NNE, NE"));

        // unticking every day keeps the last one ticked
        setup.findViewById(R.id.AlertSectionDays).performClick();
        // Seven rows unticked in order; the dialog keeps row 6, the last one clicked, ticked so at
        // least one day remains.
        assertTrue(tick(0, 1, 2, 3, 4, 5, 6).getListView().isItemChecked(6));
    }

    void click(String text) {
        // Exact text on the merged tree; waitForIdle lets the click's recomposition and any launch
        // it triggers happen before the next step.
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, text, false, false, false));
        compose.waitForIdle();
    }

    static void pickTime(int h, int m) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker directly and confirms it, then drains the looper so the time range
        // dialog receives the time.
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
