/*
 * Drives the older alert screens end to end against the backend that AppDriver.backend() sets up.
 * A signed-out launch onto the saved Alerts row gets a sign-in prompt, and a signed-in launch
 * lists the stored alert. The alerts menu then leads to the by-spot list, the alert editor and the
 * sent history. An alert is stored through WindAlertsTest.addAlert before any screen opens, so
 * each list has something to show.
 */
package com.calvarix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.AlertsHistoryFragment;
import com.calvarix.android.fragment.AlertsMenuFragment;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The legacy alert lists: the saved Alerts row, the alerts menu, all alerts grouped by spot, and the history. */
@RunWith(RobolectricTestRunner.class)
public class AlertListsTest {

    /**
     * Builds an alert that matches any wind at Crissy Field: minimum 0 mph, an end time of 23:59
     * and a frequency of 30, on the same scale as the 120 the editor test stores for every two
     * hours. Other fields keep Alert's defaults.
     */
    static Alert anyWindAtCrissy() {
        Alert a = new Alert();
        a.setSpotId(WindAlertsTest.CRISSY);
        a.setToTime(23, 59);
        a.setWindMin(0, "mph");
        a.setFrequency(30);
        return a;
    }

    @Test
    public void savedAlertsRowAsksSignedOutUsersToSignInAndListsTheAlertsOtherwise() {
        AppDriver.backend();
        // The menu selection is saved before launch so StartActivity opens on it; with no account
        // signed in, the only thing checked is the sign-in dialog's message.
        PreferenceManager.getDefaultSharedPreferences(WindAlertsTest.app()).edit().putInt("currentSelectedMenuItem", 11).commit();
        StartActivity start = AppDriver.startApp();
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.NeedToBeSignedInAlerts), shadowOf(signIn).getMessage().toString());

        WindAlertsTest.signIn();
        WindAlertsTest.addAlert(anyWindAtCrissy());
        // Written again before the second launch so that it also opens on the saved Alerts row,
        // now signed in, where the Crissy alert added above must appear.
        PreferenceManager.getDefaultSharedPreferences(WindAlertsTest.app()).edit().putInt("currentSelectedMenuItem", 11).commit();
        StartActivity again = AppDriver.startApp();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.root) instanceof ActiveAlertsFragment);
        AppDriver.waitUntil("the alert listed", () -> AppDriver.shownTexts(again.findViewById(R.id.root)).contains("Crissy Field"));
    }

    @Test
    public void alertsMenuOpensAllAlertsBySpotTheEditorAndTheHistory() {
        StartActivity start = WindAlertsTest.signIn();
        WindAlertsTest.addAlert(anyWindAtCrissy());
        start.replaceFragment(new AlertsMenuFragment());
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.edit_alerts_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof AllAlertsFragment);
        ListView list = start.findViewById(R.id.alertList);
        // One alert gives two rows because the list groups alerts under their spot; row 1 is
        // expected to open AlertSetupActivity with the spot's id and name.
        AppDriver.waitUntil("the alerts grouped by spot", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        Intent edit = WindAlertsTest.next(AlertSetupActivity.class);
        assertEquals(WindAlertsTest.CRISSY, edit.getIntExtra("_id", 0));
        assertEquals("Crissy Field", edit.getStringExtra("alertStationName"));

        start.getActionBarHolder().refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof AlertsHistoryFragment);
        ListView history = start.findViewById(R.id.alertList);
        // The history fills only once the backend has recorded a sent alert, so the test polls;
        // its last row is expected to open that spot's detail screen.
        AppDriver.waitUntil("an alert sent", () -> history.getAdapter() != null && history.getAdapter().getCount() > 0);
        shadowOf(history).performItemClick(history.getAdapter().getCount() - 1);
        assertEquals(WindAlertsTest.CRISSY, WindAlertsTest.next(StationDetailActivity.class).getIntExtra("_id", 0));
    }
}
