/*
 * Checks the spot pager and the scrolling graph screen. The first test opens spot 1001, fetches
 * its Spot with loadSpot, and hosts a SpotDetailPagerAdapter in a ViewPager added to the
 * activity's content, then waits for the graph, table and tide pages to fill. The second drives
 * ScrollingGraphViewActivity through its lifecycle with an ActivityController. It checks that the
 * screen's refresh service starts and stops with it, and that a virtual station shows the
 * experimental label. loadSpot turns the asynchronous RequestManager callback into a blocking
 * call.
 */
package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.calvarix.android.ForecastTableView;
import com.calvarix.android.R;
import com.calvarix.android.SpotDetailPagerAdapter;
import com.calvarix.android.activity.ScrollingGraphViewActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The spot pager: report, graph, forecast table and tides pages for a spot, in a ViewPager of the spot screen. */
@RunWith(RobolectricTestRunner.class)
public class SpotPagerTest {

    @Test
    public void pagerBuildsGraphTableAndTidePagesWithTheSpotsData() {
        AppDriver.backend();
        AppDriver.startApp();
        SpotDetailActivity activity = SpotDetailTest.openSpot(1001);
        // The adapter needs a whole Spot object, so the spot is fetched through the app's own
        // request path.
        Spot spot = loadSpot(1001);

        SpotDetailPagerAdapter adapter = new SpotDetailPagerAdapter(activity.getSupportFragmentManager(), spot);
        // The count is four pages, and index 3 is titled tides.
        assertEquals(4, adapter.getCount());
        assertEquals(activity.getString(R.string.tides), adapter.getPageTitle(3));
        ViewPager pager = new ViewPager(activity);
        // A fragment pager adds its pages to the container by view id, so the pager needs a real
        // id before an adapter is set.
        pager.setId(View.generateViewId());
        // A limit of 3 keeps all four pages created, so the tide page at index 3 gets a view
        // without any swiping.
        pager.setOffscreenPageLimit(3);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(pager,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setAdapter(adapter);

        AppDriver.waitUntil("the pages", () -> adapter.getItem(3).getView() != null);
        ImageView graph = adapter.getItem(1).getView().findViewById(R.id.ScrollingDetailGraph);
        LinearLayout table = adapter.getItem(2).getView().findViewById(R.id.ScrollingForecastTable);
        ListView tides = adapter.getItem(3).getView().findViewById(R.id.TideActivityList);
        // Each page fills in asynchronously. The graph becomes a bitmap, the table gets a child
        // view, and the tide list gets at least one row.
        AppDriver.waitUntil("graph, table and tides", () -> graph.getDrawable() instanceof BitmapDrawable
                && table.getChildCount() > 0 && tides.getAdapter() != null && tides.getAdapter().getCount() > 0);
        assertTrue(table.getChildAt(0) instanceof ForecastTableView);
        // The first tide row names the nearest station for spot 1001.
        assertTrue(AppDriver.shownTexts(tides.getAdapter().getView(0, null, tides)).contains("San Francisco, Golden Gate"));
    }

    @Test
    public void scrollingGraphScreenShowsTheGraphAndStopsItsTimerWhenClosed() {
        AppDriver.backend();
        AppDriver.startApp();
        Spot spot = loadSpot(1003);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ScrollingGraphViewActivity.class);
        intent.putExtra("_id", spot.getSpotId());
        intent.putExtra("key_spot", spot);
        intent.putExtra("key_spot_name", spot.getName());
        // setup runs the activity through create, start and resume.
        ActivityController<ScrollingGraphViewActivity> controller = Robolectric.buildActivity(ScrollingGraphViewActivity.class, intent).setup();
        ImageView graph = controller.get().findViewById(R.id.ScrollingDetailGraph);
        AppDriver.waitUntil("the scrolling graph", () -> graph.getDrawable() instanceof BitmapDrawable);
        Application app = ApplicationProvider.getApplicationContext();
        // The graph screen starts AutoUpdateService, which is read from the application's shadow
        // record of started services.
        assertEquals(AutoUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Tearing the screen down must stop the same service.
        controller.pause().stop().destroy();
        assertEquals(AutoUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Spot 1003 is not a virtual station, so the experimental label is hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.VirtualStationDisclosureButton).getVisibility());

        // a virtual station (type 100) is labelled experimental
        Spot virtual = loadSpot(2003);
        // Reuses the intent and overwrites its three extras with spot 2003.
        intent.putExtra("_id", virtual.getSpotId()).putExtra("key_spot", virtual).putExtra("key_spot_name", virtual.getName());
        TextView label = Robolectric.buildActivity(ScrollingGraphViewActivity.class, intent).setup().get().findViewById(R.id.VirtualStationDisclosureButton);
        AppDriver.waitUntil("the experimental label", () -> label.getText().toString().equals("Experimental"));
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    /**
     * Requests a spot by id and blocks until the first spot of the result arrives. The one-element
     * array lets the anonymous listener hand the value back. Its other callbacks, including
     * failure, leave it null, so they never end the wait.
     */
    static Spot loadSpot(int id) {
        Spot[] spot = new Spot[1];
        RequestManager.getInstance(ApplicationProvider.getApplicationContext()).requestSpotById(id, new SpotSetRequest.IOnSpotSetRequestListener() {
            public void onSpotsLoaded(List<Spot> spots) { spot[0] = spots.get(0); }
            public void onInfoLoaded(double[] data) { }
            public void onSpotMarkerLoaded(Spot s) { }
            public void onSpotLoadFailed() { }
        });
        AppDriver.waitUntil("the spot", () -> spot[0] != null);
        return spot[0];
    }
}
