/*
 * Checks that library replacements do their work when driven through the app's own screens and
 * tasks. These are the sliding side menu, the quick-action popup in the forecast table, and the
 * image manager with its disk cache. Each test prepares the backend with AppDriver, acts as a user
 * or the app would, and then reads what changed: the menu state, the popup and the dialog after
 * it, a stored preference, or the bitmaps on the reports. Main-looper time is advanced by hand, so
 * posted work and animation frames run when the test idles the looper.
 */
package com.calvarix.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.testing.AppDriver;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.ImageManager;
import com.derektrauger.library.imaging.InitDiskCacheTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The working replacements in stubs/ doing their work through the app's code. */
@RunWith(RobolectricTestRunner.class)
public class OutsideCodeReplacementsTest {

    @Test
    public void menuButtonOpensTheSideMenuAndBackClosesIt() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // The menu starts closed, so the check after the click shows that the button opened it.
        assertFalse(start.getSlidingMenu().isMenuShowing());
        start.findViewById(R.id.btnMenu).performClick();
        // settle lets the slide's frames run and the window draw before the menu state is read.
        settle(start);
        assertTrue(start.getSlidingMenu().isMenuShowing());
        // Besides the showing flag, the menu's root view must really be visible on screen.
        assertTrue(start.findViewById(R.id.sliding_root).isShown());
        start.onBackPressed();
        settle(start);
        assertFalse(start.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void quickActionTapReachesTheForecastTablesHandler() {
        AppDriver.backend();
        // A minimal spot is put under the same four extras that ScreensInflateTest's spotIntent
        // uses for this screen.
        Spot spot = new Spot();
        spot.setSpotId(1001);
        spot.setName("Crissy Field");
        spot.setType(1);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ScrollingForecastTableViewActivity.class);
        intent.putExtra("_id", spot.getSpotId());
        intent.putExtra("spotName", spot.getName());
        intent.putExtra("key_spot", spot);
        intent.putExtra("key_spot_name", spot.getName());
        ScrollingForecastTableViewActivity table = AppDriver.show(ScrollingForecastTableViewActivity.class, intent);

        // btnRight2 lives in the action bar's custom view; the PopupWindow it shows is read back
        // as the application's latest popup.
        table.getSupportActionBar().getCustomView().findViewById(R.id.btnRight2).performClick();
        Application app = ApplicationProvider.getApplicationContext();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) popup.getContentView();
        // Child 1 of the popup's content is the "Parameters" row; clicking it must reach the
        // table's handler and close the popup.
        assertEquals("Parameters", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();
        // Idling the main looper runs the work the click posted, after which the popup is closed
        // and the dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());

        // The handler's answer to "Parameters": a list of formats; picking one stores it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Picks list index 1; that index must be stored as model_format_pref, where the default of
        // -1 would mean nothing was stored.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(table).getInt("model_format_pref", -1));
    }

    @Test
    public void imageManagerCachesTheOnsiteBubblesItDownloads() throws Exception {
        AppDriver.backend();
        Context context = ApplicationProvider.getApplicationContext();
        RequestManager rm = RequestManager.getInstance(context);
        assertTrue(rm.getWfToken());
        // The cache task runs on the thread pool and get() blocks for its result, so ImageManager
        // is built with a finished cache.
        DiskLruImageCache cache = new InitDiskCacheTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
        ImageManager imageManager = new ImageManager(cache, context);

        AtomicReference<List<OnsiteReportGet>> reports = new AtomicReference<>();
        List<OnsiteReportGet> loaded = new CopyOnWriteArrayList<>();
        GetOnsiteReportsRequest.IOnGetOnsiteReportsListener listener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
            @Override public void onOnsiteReportLoaded(OnsiteReportGet report) { loaded.add(report); }
            @Override public void onGetOnsiteReports(List<OnsiteReportGet> r) { reports.set(r); }
        };
        // Requests onsite reports for the given coordinates; exactly one report must come back.
        rm.getOnsiteReports("37.5", "-122.8", "38.1", "-122.1", "10", imageManager, listener);
        AppDriver.waitUntil("onsite reports", () -> reports.get() != null);
        assertEquals(1, reports.get().size());

        // First run: downloaded into the cache; second run: served from it.
        new UpdateOnsiteTask(context, imageManager, reports.get(), null, listener).execute();
        AppDriver.waitUntil("the bubble downloaded", () -> !loaded.isEmpty());
        Bitmap first = loaded.get(0).getMarkerBitmap();
        assertNotNull(first);
        // Clearing the bitmap on the report means the second run must set it again, so a non-null
        // bitmap there comes from this run.
        loaded.get(0).setMarkerBitmap(null);
        new UpdateOnsiteTask(context, imageManager, reports.get(), null, listener).execute();
        AppDriver.waitUntil("the bubble from the cache", () -> loaded.size() == 2);
        Bitmap cached = loaded.get(1).getMarkerBitmap();
        assertNotNull(cached);
        assertEquals(first.getWidth(), cached.getWidth());
        // The second callback hands back the same report object that the reports request returned.
        assertSame(reports.get().get(0), loaded.get(1));
    }

    /** Runs the menu's slide: frames pass and the window is drawn, as the display would. */
    private static void settle(Activity activity) {
        // The bitmap is sized to the decor view, so the window must already be laid out with a
        // non-zero size or createBitmap throws.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps advance 960 ms of main-looper time, and the decor is drawn into an
        // off-screen canvas after every step, as frames would be.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }
}
