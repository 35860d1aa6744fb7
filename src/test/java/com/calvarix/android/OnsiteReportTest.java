/*
 * Drives OnsiteReportActivity end to end under Robolectric, against the backend server that
 * AppDriver.backend starts. openReport opens the screen the way the map's onsite button does and
 * waits for the nearest-spot prefill. mapLayerReports reads back what the server lists for the
 * onsite layer, and the queued helpers read the app's local onsite_reports table directly. The
 * tests cover posting a full report, taking wind from the external wind meter app, the wind meter
 * settings screens, a failed post that stays queued, and refusal of an empty report.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.database.DbHelper;
import com.calvarix.android.fragment.WindMeterSettingsFragment;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import standin.BackendServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Onsite reports: the map's report button opens OnsiteReportActivity, which posts to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnsiteReportTest {
    /**
     * These coordinates match the deviceLocation in the wind meter samples and the latitude
     * checked in the result intent.
     */
    static final double LAT = 37.806, LON = -122.465;   // Crissy Field in the seed

    /** Opens the report screen with the intent the map's onsite button builds, once its nearest-spot prefill is in. */
    static OnsiteReportActivity openReport() {
        // The backend starts first because startApp gets its token from it.
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // Launches through the activity's own starter with a request code, then shows the activity
        // for the intent that Robolectric recorded.
        OnsiteReportActivity.startForResult(start, LAT, LON, 333);
        OnsiteReportActivity report = AppDriver.show(OnsiteReportActivity.class, AppDriver.nextStartedActivity());
        // Tests read prefilled values such as getAvg, so they must not go on until isDataLoaded is
        // true.
        AppDriver.waitUntil("the nearest spot's wind", report::isDataLoaded);
        return report;
    }

    static List<OnsiteReportGet> mapLayerReports(Activity activity) {
        List<List<OnsiteReportGet>> got = new ArrayList<>();
        // Queries a bounding box around LAT and LON, passed as strings. The listener keeps every
        // list it is given.
        RequestManager.getInstance(activity).getOnsiteReports("37.7", "-122.6", "37.9", "-122.3", "10", null,
                new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
                    public void onOnsiteReportLoaded(OnsiteReportGet r) {}
                    public void onGetOnsiteReports(List<OnsiteReportGet> reports) { got.add(reports); }
                });
        // The reply arrives asynchronously, so the holder list is polled until it is filled. Only
        // the first list is returned.
        AppDriver.waitUntil("the onsite layer", () -> !got.isEmpty());
        return got.get(0);
    }

    static EditText noteBox(OnsiteReportActivity report) {
        // The note field's EditText is the first child of the postMessage container.
        return (EditText) ((ViewGroup) report.findViewById(R.id.postMessage)).getChildAt(0);
    }

    @Test
    public void reportWithWindAndNoteIsPostedAndShowsOnTheMapLayer() {
        OnsiteReportActivity report = openReport();
        assertTrue("prefilled from the nearest spot", report.getAvg() > 0);

        // the temperature screen shows the nearest spot's air temperature in the user's unit (°C)
        List<Spot> nearby = new ArrayList<>();
        // Asks for the spots near the same point, so the expected temperature comes from the
        // server's data rather than a fixed value.
        RequestManager.getInstance(report).getSpotSetByLocation(LAT, LON, new SpotSetRequest.IOnSpotSetRequestListener() {
            public void onSpotsLoaded(List<Spot> spots) { nearby.addAll(spots); }
            public void onSpotMarkerLoaded(Spot spot) {}
            public void onInfoLoaded(double[] info) {}
            public void onSpotLoadFailed() {}
        });
        AppDriver.waitUntil("the nearest spot", () -> !nearby.isEmpty());
        // The test takes the last spot delivered as the one whose temperature the report screen
        // shows.
        Spot near = nearby.get(nearby.size() - 1);
        report.findViewById(R.id.btnAddTemperature).performClick();
        AppDriver.waitUntil("the temperature screen", () -> report.findViewById(R.id.seekbar_direction) != null);
        // The temperature screen reuses the seekbar_direction and direction_text_under_seekbar
        // ids. The air temperature is cut to an int, so 14.7 shows as "14 °C".
        assertEquals((int) near.getAirTemp() + " °C", ((TextView) report.findViewById(R.id.direction_text_under_seekbar)).getText().toString());
        report.getActionBarHolder().btnRightText.performClick();               // Save
        AppDriver.waitUntil("the report screen again", () -> report.findViewById(R.id.btnPost) != null);
        assertEquals((int) near.getAirTemp() + " °C", ((TextView) report.findViewById(R.id.btnAddTemperature)).getText().toString());

        report.findViewById(R.id.btnAddWind).performClick();
        AppDriver.waitUntil("the wind screen", () -> report.findViewById(R.id.btnUseWindMeter) != null);
        // One press of the plus button changes the wind from the prefill, so the saved wind counts
        // as updated.
        report.findViewById(R.id.speed_plus).performClick();
        report.getActionBarHolder().btnRightText.performClick();               // Save
        AppDriver.waitUntil("the report screen again", () -> report.findViewById(R.id.btnPost) != null);
        assertTrue(report.isWindUpdated());

        noteBox(report).setText("Gusty at the beach");
        report.findViewById(R.id.btnPost).performClick();
        // Posting first shows a ProgressDialog. The wait ends once the latest dialog is a
        // different dialog that is showing, which is the success dialog.
        AppDriver.waitUntil("the success dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        OnsiteReportGet shown = null;
        // Finds the report by its note text. If several match, the last one in the list wins.
        for (OnsiteReportGet r : mapLayerReports(report)) if ("Gusty at the beach".equals(r.getNotes())) shown = r;
        assertNotNull("the new report is on the onsite layer", shown);
        assertTrue(shown.getAvg() > 0);
        assertEquals(report.getDirection(), shown.getWindDir());
        // The posted activity must equal the stored primary_activity preference, read with the
        // same "Fish" default.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(report).getString("primary_activity", "Fish"), shown.getPrimaryActivity());
        long serverId = shown.getOnsiteReportId();
        // The local queue row must end up with the server id that the layer shows. The test polls
        // because that update happens asynchronously.
        AppDriver.waitUntil("the queued report to get its server id", () -> queued("Gusty at the beach") == serverId);

        // "View on Map" hands the report's place back to the map
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // "View on Map" finishes the activity. Its result must be RESULT_OK, with the report's
        // latitude within 1e-9.
        AppDriver.waitUntil("the screen to close", report::isFinishing);
        Intent back = shadowOf(report).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        assertEquals(LAT, back.getDoubleExtra(OnsiteReportActivity.LAT_KEY, 0), 1e-9);
    }

    @Test
    public void windMeterMeasurementFillsTheWindScreenAndIsPostedAsMobileObservation() {
        OnsiteReportActivity report = openReport();
        ComponentName meter = ComponentName.unflattenFromString("com.braravio.windmeter/com.braravio.windmeter.ui.activities.MainActivity");
        // Registers a launcher activity for the wind meter package, so the package manager
        // resolves it when the wind screen sends its intent.
        shadowOf(report.getPackageManager()).addActivityIfNotPresent(meter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(report.getPackageManager()).addIntentFilterForActivity(meter, launcher);

        report.findViewById(R.id.btnAddWind).performClick();
        AppDriver.waitUntil("the wind screen", () -> report.findViewById(R.id.btnUseWindMeter) != null);
        report.findViewById(R.id.btnUseWindMeter).performClick();
        Intent toMeter = AppDriver.nextStartedActivity();
        assertEquals(meter, toMeter.getComponent());

        // the wind meter answers with its device and three samples (m/s, true north 270)
        String sample = "{\"timestamp\":%d,\"observation\":{\"windSpeed\":%s,\"windDirectionDegreesTrue\":270,"
                + "\"windDirectionDegreesMagnetic\":256,\"deviceLocation\":{\"latitude\":37.806,\"longitude\":-122.465}}}";
        // The three samples are one second apart at 4, 6 and 8 m/s, and all point true north at
        // 270°.
        long t = System.currentTimeMillis();
        Intent result = new Intent()
                .putExtra("magneticDeclination", "tn")
                .putExtra("device", "{\"applicationIdentifier\":\"com.braravio.windmeter\",\"uniqueIdentifier\":\"meter-1\"}")
                .putExtra("windDataArray", "[" + String.format(Locale.US, sample, t, "4") + "," + String.format(Locale.US, sample, t + 1000, "6")
                        + "," + String.format(Locale.US, sample, t + 2000, "8") + "]");
        // Delivers the meter's answer as if the launched activity had returned it.
        shadowOf(report).receiveResult(toMeter, Activity.RESULT_OK, result);

        TextView speed = report.findViewById(R.id.speed), gust = report.findViewById(R.id.gust);
        // 6 m/s is both the middle sample and the mean of 4, 6 and 8, and it becomes the speed. 8
        // m/s is the peak and becomes the gust. Both are converted by Util.mpsToKph and cut to an
        // int.
        AppDriver.waitUntil("the measured wind", () -> speed.getText().toString().equals(String.valueOf((int) Util.mpsToKph(6))));
        assertEquals(String.valueOf((int) Util.mpsToKph(8)), gust.getText().toString());
        String[] obsId = new String[1];
        // The queued row for device meter-1 is polled until it holds the mobile observation id
        // returned by the server.
        AppDriver.waitUntil("the stand-in's mobile observation id", () -> {
            obsId[0] = queued("mobile_obs_id", "unique_id", "meter-1");
            return obsId[0] != null;
        });
        assertTrue(obsId[0], obsId[0].startsWith("mws-"));
    }

    @Test
    public void windMeterSettingsShowTheStoredChoicesAndStoreANewOne() {
        OnsiteReportActivity report = openReport();
        // Shows the settings fragment directly inside the report activity.
        report.replaceFragment(new WindMeterSettingsFragment());
        AppDriver.waitUntil("the wind meter settings", () -> report.findViewById(R.id.valueMaximumSamplePeriod) != null);
        // Expected values before any choice is stored: mph for speed units, true north, and a 30 s
        // maximum sample period.
        assertEquals(report.getString(R.string.mph), ((TextView) report.findViewById(R.id.valueSpeedUnits)).getText().toString());
        assertEquals(report.getString(R.string.true_north), ((TextView) report.findViewById(R.id.valueMagneticDeclination)).getText().toString());
        assertEquals(report.getString(R.string.s30), ((TextView) report.findViewById(R.id.valueMaximumSamplePeriod)).getText().toString());

        report.findViewById(R.id.btnMaximumSamplePeriod).performClick();
        AppDriver.waitUntil("the sample period chooser", () -> report.findViewById(R.id.listSettings) != null);
        ListView periods = report.findViewById(R.id.listSettings);
        // Row 2 of the period list is 10 s. Clicking its button stores that choice and returns to
        // the settings.
        periods.getAdapter().getView(2, null, periods).findViewById(R.id.btnSetting).performClick();   // 10 s, and back
        AppDriver.waitUntil("the settings again", () -> report.findViewById(R.id.valueMaximumSamplePeriod) != null);
        assertEquals(report.getString(R.string.s10), ((TextView) report.findViewById(R.id.valueMaximumSamplePeriod)).getText().toString());
        // The other three choosers are only checked to open with more than one option and to close
        // with Back.
        for (int button : new int[]{R.id.btnSpeedUnits, R.id.btnDirectionDisplay, R.id.btnMagneticDeclination}) {
            report.findViewById(button).performClick();
            AppDriver.waitUntil("a chooser", () -> report.findViewById(R.id.listSettings) != null);
            assertTrue(((ListView) report.findViewById(R.id.listSettings)).getAdapter().getCount() > 1);
            report.onBackPressed();
            AppDriver.waitUntil("the settings again", () -> report.findViewById(R.id.valueMaximumSamplePeriod) != null);
        }
    }

    @Test
    public void reportThatCannotBeSentStaysInTheLocalQueue() {
        OnsiteReportActivity report = openReport();
        noteBox(report).setText("No signal here");
        // No backend is left running for the post, so it fails. The finally block brings the
        // backend back whatever happens, so the later polling and the other tests have a server.
        BackendServer.start().stop();
        try {
            report.findViewById(R.id.btnPost).performClick();
            AppDriver.waitUntil("the failure message", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            AppDriver.backend();
        }
        AppDriver.waitUntil("the queued report", () -> queued("No signal here") != -1);
        // A server_id of 0 marks a row saved locally that the server never accepted. A result of
        // -1 would instead mean no row at all.
        assertEquals("queued without a server id", 0, queued("No signal here"));
        // No progress dialog may be left showing after the failure.
        assertTrue(!(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The server id of the queued report with this note; -1 if none is queued. */
    static long queued(String note) {
        // Parses the id column as a long. A missing row maps to -1, which keeps it distinct from a
        // stored 0.
        String id = queued("server_id", "note", note);
        return id == null ? -1 : Long.parseLong(id);
    }

    /** One column of the queued report whose other column has this value (under the DAO's lock). */
    static String queued(String column, String where, String value) {
        synchronized (DbHelper.class) {
            try (Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery(
                    "SELECT " + column + " FROM onsite_reports WHERE " + where + " = ?", new String[]{value})) {
                // Returns that column of the first matching row as a string, or null when nothing
                // matches.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }

    @Test
    public void emptyReportIsRefused() {
        OnsiteReportActivity report = openReport();
        // The wind from the nearest spot is prefilled, but a post without a note or an edited wind
        // or temperature is still refused with a toast and no dialog.
        report.findViewById(R.id.btnPost).performClick();
        assertEquals("You should enter description or set wind or temperature.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
