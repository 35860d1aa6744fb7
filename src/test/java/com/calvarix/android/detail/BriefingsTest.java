/*
 * Drives the daily-briefings flow from end to end through the real activities under Robolectric,
 * against the backend that AppDriver.backend starts before AppDriver.startApp in each test.
 * openBriefings and clickRow are the navigation helpers: the first taps the side menu's briefings
 * row and waits for the list fragment, and the second finds a row by its visible text and returns
 * the intent that the tap started, which the tests then pass to AppDriver.show. storedFeedback
 * reads what the server side recorded, so the feedback check covers the request that actually
 * arrived and not only the screen.
 */
package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.ForecastFeedbackActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.DailyBriefingsListViewFragment;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.List;

import javax.management.ObjectName;

/** Daily briefings: the menu row, the sectioned list, the briefing page, its gates and feedback. */
@RunWith(RobolectricTestRunner.class)
public class BriefingsTest {

    /** Opens the side menu's Briefings row as a user does and returns the list it shows. */
    static ListView openBriefings(StartActivity start) {
        // Matches the menu row by item id, not by position, so the helper does not depend on menu
        // order. Each getView call builds a fresh row, and the click goes to that row's button
        // view.
        ListView menu = start.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == SideMenuItem.BRIEFING_ID) {
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.button).performClick();
            }
        }
        // The tap swaps the root fragment asynchronously, so this waits for the list fragment to
        // be in place before its view is read.
        AppDriver.waitUntil("the briefings screen", () -> start.getSupportFragmentManager()
                .findFragmentById(R.id.root) instanceof DailyBriefingsListViewFragment);
        ListView list = start.getSupportFragmentManager().findFragmentById(R.id.root).getView().findViewById(R.id.DailyBriefingsList);
        // The adapter is only present once the briefings have loaded. Returning earlier would hand
        // callers a list with no adapter.
        AppDriver.waitUntil("the briefings list", () -> list.getAdapter() != null);
        return list;
    }

    /**
     * Finds the first row whose rendered texts include the name, clicks it by position (passing
     * the same value as the id), and returns the intent of the activity it started. If no row
     * shows the name, it throws an AssertionError instead of returning null.
     */
    static Intent clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppDriver.shownTexts(list.getAdapter().getView(i, null, list)).contains(name)) {
                list.performItemClick(null, i, i);
                return AppDriver.nextStartedActivity();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void briefingsRowListsSectionsOpensAPageAndSendsFeedback() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        ListView list = openBriefings(start);
        // Position 0 is a section header, and its adapter item is the header title string itself.
        assertEquals("Professional Meteorologist Forecasts", list.getAdapter().getItem(0));
        assertEquals(2 + 3, list.getAdapter().getCount()); // two headers, two daily and one extended
        // With headers at 0 and 3 and five items in all, the two daily rows are at 1 and 2 and the
        // extended row is at 4.
        assertEquals("Professional Meteorologist Forecasts - Extended", list.getAdapter().getItem(3));

        Intent detailIntent = clickRow(list, "San Francisco Bay");
        // The San Francisco Bay row carries forecastID 11. The stored feedback below repeats that
        // id as a string.
        assertEquals(11, detailIntent.getIntExtra("forecastID", 0));
        DailyBriefingsDetailViewActivity detail = AppDriver.show(DailyBriefingsDetailViewActivity.class, detailIntent);
        WebView page = detail.findViewById(R.id.webview);
        // The briefing is loaded with loadDataWithBaseURL rather than a URL, so the test polls the
        // shadow's record of the last such call.
        AppDriver.waitUntil("the briefing page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Westerly sea breeze"));

        // Signs in only after the page has loaded. Each right-hand button below therefore runs
        // with a signed-in user.
        AppDriver.signIn("rider@example.com", "windy123");
        detail.findViewById(R.id.btnRight1).performClick();
        // The favourite action is judged only by the toast text, which is taken from the
        // added_to_favorite string resource.
        AppDriver.waitUntil("the added toast", () -> detail.getString(R.string.added_to_favorite).equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.btnRight2).performClick();
        Intent feedbackIntent = AppDriver.nextStartedActivity();
        ForecastFeedbackActivity feedback = AppDriver.show(ForecastFeedbackActivity.class, feedbackIntent);
        feedback.findViewById(R.id.submitFeedback).performClick();
        // This is checked at once, without a wait: an empty box produces the blank-feedback toast
        // straight away.
        assertEquals("Feedback is blank.", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedbackEditText)).setText("Spot on, thanks");
        feedback.findViewById(R.id.submitFeedback).performClick();
        // Storage happens on the server asynchronously, so this polls until the entered text shows
        // up in the stored list.
        AppDriver.waitUntil("the feedback to be stored", () -> storedFeedback().contains("Spot on, thanks"));
        // The entry must hold forecast 11 and published forecast 1101 as adjacent JSON string
        // fields. The message argument prints the whole store if the check fails.
        assertTrue(storedFeedback(), storedFeedback().contains("\"forecast_id\":\"11\",\"published_forecast_id\":\"1101\""));
    }

    @Test
    public void membershipAndSeasonGatesCloseTheBriefing() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        ListView list = openBriefings(start);
        // The Outer Banks briefing is closed by the membership gate, so a dialog appears instead
        // of the page.
        DailyBriefingsDetailViewActivity paid = AppDriver.show(DailyBriefingsDetailViewActivity.class, clickRow(list, "Outer Banks"));
        AppDriver.waitUntil("the membership dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(paid.getString(R.string.BriefingMembershipRequiredMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button sends the user to StartActivity's settings fragment and finishes the
        // detail activity, so the blocked briefing does not stay open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("SettingsFragment", AppDriver.nextStartedActivity().getStringExtra(StartActivity.CHANGE_FRAGMENT));
        assertTrue(paid.isFinishing());

        // Clears the recorded dialog, so the next wait cannot be satisfied by the membership
        // dialog left over from the first briefing.
        ShadowAlertDialog.reset();
        DailyBriefingsDetailViewActivity baja = AppDriver.show(DailyBriefingsDetailViewActivity.class, clickRow(list, "Baja California"));
        AppDriver.waitUntil("the out-of-season dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Baja California gets its own out-of-season message, distinct from the plain membership
        // text.
        assertEquals(baja.getString(R.string.BriefingMembershipRequiredOutOfSeasonMessageBaja),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The feedback entries the stand-in stored, read from the running server's backend. */
    static String storedFeedback() {
        // Fetches the server object registered with the platform MBean server under this name,
        // then reads its private backend field, and from that object its private feedback list, by
        // reflection.
        try {
            Object server = ManagementFactory.getPlatformMBeanServer()
                    .getAttribute(new ObjectName("standin:type=BackendServer"), "Instance");
            Field backend = server.getClass().getDeclaredField("backend");
            backend.setAccessible(true);
            Object b = backend.get(server);
            Field feedback = b.getClass().getDeclaredField("feedback");
            feedback.setAccessible(true);
            // Holds the backend object's monitor while the list is turned into text; the string is
            // the list's toString, such as "[a, b]".
            synchronized (b) {
                return String.valueOf((List<?>) feedback.get(b));
            }
        } catch (Exception e) {
            // Any lookup or reflection failure becomes an AssertionError, so the calling test
            // fails with the cause attached.
            throw new AssertionError(e);
        }
    }
}
