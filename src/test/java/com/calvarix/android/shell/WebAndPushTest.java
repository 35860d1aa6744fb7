/*
 * Robolectric tests of the messages web pages send the app through JavaScript alerts, and of push
 * messaging. pageSays fakes a page alert by calling the WebView's chrome client directly. The
 * tests check the routes that follow: the tracker for a named storm, the membership screen, spot
 * detail, the sign-in and membership dialogs, and a page reload. The push tests cover the receive
 * and registration broadcasts, notification channels with and without sound, and how the splash
 * turns a tapped notification's extras into a spot detail intent.
 */
package com.calvarix.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.StormTrackerFragment;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web screens' page messages (storm id, learn more) and push: the C2DM receiver and the splash's routing of a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class WebAndPushTest {

    private static boolean pageSays(WebView page, String message) {
        // onJsAlert returns true when the app handled the message. The JsResult's receiver does
        // nothing, so confirming or cancelling it has no effect.
        return shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), message, new JsResult(r -> { }));
    }

    @Test
    public void stormSelectorOpensTheTrackerForTheStormThePageNames() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.clickRow(start, Shell.string(R.string.storm_tracker));
        WebView selector = Shell.find(Shell.screen(start).getView(), WebView.class);
        // The message is a command and an argument separated by a comma. Here the selector is
        // replaced by a tracker fragment whose URL carries the storm id.
        assertTrue(pageSays(selector, "storm-id,AL052026"));
        StormTrackerFragment tracker = (StormTrackerFragment) Shell.screen(start);
        WebView track = Shell.find(tracker.getView(), WebView.class);
        String url = shadowOf(track).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://web.forecastservice.example/storm-track/") && url.contains("AL052026"));

        assertTrue(pageSays(track, "learnmore"));
        assertEquals(SignUpActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        // The argument becomes a Spot extra on a spot detail intent, with the id parsed to the int
        // 1001.
        assertTrue(pageSays(track, "detailclicked,1001"));
        Intent detail = AppDriver.nextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, ((com.calvarix.android.data.Spot) detail.getExtras().get("key_spot_bundle")).getSpotId());

        // The page's login message opens the same sign-in dialog as the menu, so signInOnDialog
        // can fill it.
        assertTrue(pageSays(track, "login"));
        Shell.signInOnDialog(AccountTest.USER, AccountTest.PASS);
        AppDriver.waitUntil("the sign-in from the page", () -> com.calvarix.android.request.RequestManager.getInstance(start).isSignedIn());
    }

    @Test
    public void aPagesMembershipDialogSignsInAndReloadsThePage() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.clickRow(start, Shell.string(R.string.storm_tracker));
        WebView page = Shell.find(Shell.screen(start).getView(), WebView.class);
        // This opens an appcompat AlertDialog whose negative button is the sign-in choice, not a
        // cancel.
        assertTrue(pageSays(page, "membership-required"));
        androidx.appcompat.app.AlertDialog upgrade = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Button signIn = upgrade.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Shell.string(R.string.sign_in), signIn.getText().toString());
        signIn.performClick();
        // Idling lets the sign-in dialog open before signInOnDialog takes the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Shell.signInOnDialog(AccountTest.USER, AccountTest.PASS);
        // The page is reloaded exactly once after the sign-in succeeds.
        AppDriver.waitUntil("the page reloaded after the sign-in", () -> shadowOf(page).getReloadInvocations() == 1);
        assertTrue(com.calvarix.android.request.RequestManager.getInstance(start).isSignedIn());
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheSpot() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Crissy Field: 22 kts").putExtra("station_id", "1001").putExtra("station_name", "Crissy Field");
        // sendBroadcast reaches nothing unless a receiver is registered for this action, so this
        // is checked first.
        assertTrue(shadowOf(app).hasReceiverForIntent(push));
        app.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification uses the station name as its title and the message extra as its text.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Crissy Field", shadowOf(n).getContentTitle().toString());
        assertEquals("Crissy Field: 22 kts", shadowOf(n).getContentText().toString());
        // Tapping the notification opens spot detail, with station_id "1001" passed as the int
        // extra 1001.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SpotDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1001, open.getIntExtra("NOTIFICATION_SPOT_ID", 0));
        // With the sound setting untouched, the notification's channel has a sound.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()).getSound());

        // with the sound setting off, the next push goes to a channel that plays none
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_sound_on", "0").commit();
        app.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification quiet = shadowOf(manager).getAllNotifications().get(0);
        // The notification read at index 0 now sits on a channel with no sound, so the quiet push
        // uses a different channel.
        assertNull(manager.getNotificationChannel(quiet.getChannelId()).getSound());
    }

    @Test
    public void theSplashRoutesATappedNotificationToTheSpot() {
        AppDriver.backend();
        // An advisory with a spot_id is routed to spot detail. The spot id becomes an int, while
        // the advisory id stays a string.
        Intent bySpot = AppDriver.launch(new Intent(Intent.ACTION_MAIN).putExtra("advisory_id", "77").putExtra("spot_id", "1001"));
        assertEquals(SpotDetailActivity.class.getName(), bySpot.getComponent().getClassName());
        assertEquals(1001, bySpot.getIntExtra("NOTIFICATION_SPOT_ID", 0));
        assertEquals("77", bySpot.getStringExtra("NOTIFICATION_ADVISORY_ID"));

        // Without a spot_id, the lat and lon strings are parsed to doubles on the spot detail
        // intent.
        Intent byPlace = AppDriver.launch(new Intent(Intent.ACTION_MAIN).putExtra("advisory_id", "78").putExtra("lat", "37.8").putExtra("lon", "-122.46"));
        assertEquals(SpotDetailActivity.class.getName(), byPlace.getComponent().getClassName());
        assertEquals(37.8, byPlace.getDoubleExtra("NOTIFICATION_LAT", 0), 1e-9);
        assertEquals(-122.46, byPlace.getDoubleExtra("NOTIFICATION_LON", 0), 1e-9);

        // A spot_id that is not a number makes the splash fall back to the shell instead of spot
        // detail.
        Intent bad = AppDriver.launch(new Intent(Intent.ACTION_MAIN).putExtra("advisory_id", "79").putExtra("spot_id", "x"));
        assertEquals(StartActivity.class.getName(), bad.getComponent().getClassName());
    }

    @Test
    public void liveWindFromSearchAndTheSavedCommunityRowLoadTheirPages() {
        AppDriver.backend();
        // Both preferences are written before start: live_wind makes search open the live wind
        // page, and Kite is the user type the community row needs.
        Shell.prefs().edit().putString("search_options", "live_wind").putString("primary_activity", "Kite").commit();
        StartActivity start = AppDriver.startApp();
        // Waits for the live wind config id, which the page URL below must contain.
        AppDriver.waitUntil("the remote config", () -> "standin-1".equals(Shell.prefs().getString("live_wind_cb_id", null)));
        android.view.View search = Shell.screen(start).getView();
        ((android.widget.EditText) search.findViewById(R.id.search_bar)).setText("Hatteras");
        search.findViewById(R.id.search).performClick();
        WebView live = Shell.find(Shell.screen(start).getView(), WebView.class);
        String url = shadowOf(live).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://web.forecastservice.example/live-wind/standin-1/index.html?"));

        // Row 1 (community) has no menu entry; a saved one reopens its page for a kite user.
        Shell.prefs().edit().putInt("currentSelectedMenuItem", 1).commit();
        start.finish();
        StartActivity again = AppDriver.startApp();
        WebView community = Shell.find(Shell.screen(again).getView(), WebView.class);
        assertEquals("https://wx.windsite.example/en-us/mc-comm-links/index-v-1.aspx", shadowOf(community).getLastLoadedUrl());
    }

    @Test
    public void aPushRegistrationIsSentForTheSignedInUser() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.signInAndWait(start, AccountTest.USER, AccountTest.PASS);
        // The registration broadcast carries the id. The app stores it and sends it to the backend
        // as a device entry prefixed with "GCM_".
        start.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-123"));
        AppDriver.waitUntil("the registration at the backend", () -> {
            // HTTP or JSON errors count as "not yet", so waitUntil keeps polling instead of
            // failing at once.
            try { return Shell.devices(AccountTest.USER, AccountTest.PASS).contains("GCM_reg-123"); } catch (Exception e) { return false; }
        });
        // The id is also kept in the private c2dmPref preferences under registrationKey.
        assertEquals("reg-123", start.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE).getString("registrationKey", null));
    }
}
