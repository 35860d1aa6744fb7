/*
 * Exercises the spot detail screen, whose complete report is a WebView somewhere under
 * completeReportFragmentHolder. openSpot builds the intent that a favourites row uses and waits
 * until that WebView has loaded a URL. reportUrl and findWebView pull that URL out of the view
 * tree, and most checks are on its query parameters. CalvaRixChromeClient's onJsAlert is called
 * directly with comma-separated messages, to show that page messages store model choices and start
 * other screens. shadowResult supplies a JsResult whose outcome is ignored.
 */
package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.alerts.AlertConfigurationActivity;
import com.calvarix.android.data.preferences.GraphModelIdPreferences;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Spot detail: the complete-report page, its tabs, the star, the bell and the page's messages. */
@RunWith(RobolectricTestRunner.class)
public class SpotDetailTest {

    /** Opens a spot the way a favourites row does (key_spot_bundle_id) and waits for the report page. */
    static SpotDetailActivity openSpot(int spotId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SpotDetailActivity.class);
        intent.putExtra("key_spot_bundle_id", spotId);
        // KEY_PAGE is set to 0 next to the spot id, as the favourites row supplies both.
        intent.putExtra("KEY_PAGE", 0);
        SpotDetailActivity activity = AppDriver.show(SpotDetailActivity.class, intent);
        // The WebView appears and loads only after the fragment is attached, so reportUrl stays
        // null until then.
        AppDriver.waitUntil("the report page", () -> reportUrl(activity) != null);
        return activity;
    }

    static String reportUrl(SpotDetailActivity activity) {
        // Returns null both while no WebView exists yet and while the one found has loaded
        // nothing.
        WebView web = findWebView(activity.findViewById(R.id.completeReportFragmentHolder));
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void spotOpensItsCompleteReportWithTitleAndPageAddress() {
        AppDriver.backend();
        AppDriver.startApp();
        SpotDetailActivity activity = openSpot(1001);
        String url = reportUrl(activity);
        assertTrue(url, url.startsWith("https://web.forecastservice.example/complete-report/"));
        // Spot 1001's id and coordinates lead the query. The value of upgrade_available is not
        // fixed, so only the key is matched.
        assertTrue(url, url.contains("?id=1001&lat=37.806&lon=-122.465&upgrade_available="));
        // The cb value varies between loads, so only its position after spot_products is checked.
        assertTrue(url, url.contains("&spot_products=1,2&cb="));
        assertTrue(url, url.contains("&nc_wind_toggle=false"));
        assertEquals("Crissy Field", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pageMessagesSaveModelChoicesThatTheNextPageAddressCarries() {
        AppDriver.backend();
        AppDriver.startApp();
        SpotDetailActivity activity = openSpot(1001);
        WebView web = findWebView(activity.findViewById(R.id.completeReportFragmentHolder));
        // Built directly on the activity, so the messages reach the handler without running any
        // JavaScript.
        CalvaRixChromeClient client = new CalvaRixChromeClient(activity);
        // The message format is "modelchanged,spot,model". A true return means the alert was
        // handled and no dialog is shown.
        assertTrue(client.onJsAlert(web, "", "modelchanged,1001,3", shadowResult()));
        // The model list after the spot id can have any length. Here 1 and 2 are stored joined as
        // "1,2".
        assertTrue(client.onJsAlert(web, "", "graphModelsChanged,1001,1,2", shadowResult()));
        assertEquals(Integer.valueOf(3), new SpotForecastIdPreferences(activity).getModelId(1001));
        assertEquals("1,2", new GraphModelIdPreferences(activity).getGraphModelIds(1001));
        // the page's own spot link opens that spot's detail
        assertTrue(client.onJsAlert(web, "", "detailclicked,1002", shadowResult()));
        Intent next = AppDriver.nextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1002, ((com.calvarix.android.data.Spot) next.getParcelableExtra("key_spot_bundle")).getSpotId());
        assertTrue(client.onJsAlert(web, "", "learnmore", shadowResult()));
        assertEquals(SignUpActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        // A fresh open of spot 1001 must carry both saved choices in its new address.
        SpotDetailActivity again = openSpot(1001);
        String url = reportUrl(again);
        assertTrue(url, url.contains("&fx_model_id=3") && url.contains("&graph_model_ids=1,2"));
    }

    @Test
    public void advisoryNotificationsAddTheAdvisoryToTheSpotAndCoordinatePages() {
        AppDriver.backend();
        AppDriver.startApp();
        // as SplashActivity builds them from a push with spot_id, or with lat/lon
        Intent bySpot = new Intent(ApplicationProvider.getApplicationContext(), SpotDetailActivity.class);
        bySpot.putExtra("NOTIFICATION_SPOT_ID", 1001);
        bySpot.putExtra("NOTIFICATION_ADVISORY_ID", "A7");
        SpotDetailActivity spot = AppDriver.show(SpotDetailActivity.class, bySpot);
        AppDriver.waitUntil("the advisory page", () -> reportUrl(spot) != null);
        String url = reportUrl(spot);
        assertTrue(url, url.contains("?id=1001&") && url.contains("&spot_products=1,2,10&") && url.contains("&advisory_id=A7&"));

        // An advisory opened by coordinates has no id in the address: only lat and lon, product 10
        // alone, and the wind toggle set to true.
        Intent byPoint = new Intent(ApplicationProvider.getApplicationContext(), SpotDetailActivity.class);
        byPoint.putExtra("NOTIFICATION_LAT", 35.25);
        byPoint.putExtra("NOTIFICATION_LON", -75.5);
        byPoint.putExtra("NOTIFICATION_ADVISORY_ID", "A8");
        SpotDetailActivity point = AppDriver.show(SpotDetailActivity.class, byPoint);
        AppDriver.waitUntil("the coordinate page", () -> reportUrl(point) != null);
        url = reportUrl(point);
        assertTrue(url, url.contains("?lat=35.25&lon=-75.5&cb=") && url.contains("&advisory_id=A8&spot_products=10&nc_wind_toggle=true"));
    }

    @Test
    public void tabsFollowTheSectionsThePageHas() {
        AppDriver.backend();
        AppDriver.startApp();
        SpotDetailActivity activity = openSpot(1001);
        // The flags are set directly, so the tabs do not depend on which sections the page
        // reports. Five flags give five tabs, with options 2 to 4 checked by name.
        activity.setTabLayout(true, false, false, false, true);
        assertEquals(5, activity.tabs.getTabCount());
        assertEquals("tides", activity.options.get(2));
        assertEquals("wind-stats", activity.options.get(3));
        assertEquals("station-info", activity.options.get(4));
    }

    @Test
    public void bellNeedsSignInThenOpensAlertsAndStarAddsTheSpot() {
        AppDriver.backend();
        AppDriver.startApp();
        SpotDetailActivity activity = openSpot(1001);
        // While signed out, the bell shows a dialog, and its positive button leads to the settings
        // fragment.
        activity.findViewById(R.id.alert).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = AppDriver.nextStartedActivity();
        assertEquals(StartActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("SettingsFragment", settings.getStringExtra(StartActivity.CHANGE_FRAGMENT));

        // After sign-in, the same bell starts AlertConfigurationActivity with no dialog.
        AppDriver.signIn("rider@example.com", "windy123");
        activity.findViewById(R.id.alert).performClick();
        Intent alerts = AppDriver.nextStartedActivity();
        assertEquals(AlertConfigurationActivity.class.getName(), alerts.getComponent().getClassName());

        activity.findViewById(R.id.favourite).performClick();
        // The toast starts with the spot's name, and its ending is not fixed. String.valueOf turns
        // a missing toast into "null", so startsWith cannot throw.
        AppDriver.waitUntil("the added toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Added Crissy Field to "));
    }

    /**
     * The receiver ignores the result, so confirm or cancel on this JsResult has no effect.
     */
    private static JsResult shadowResult() {
        return new JsResult(r -> { }) { };
    }
}
