/*
 * Drives the tide flow from the station list to one station's detail. After AppDriver prepares the
 * backend and starts the app, the test opens the station list for a coordinate and taps the first
 * row. It then opens the detail screen with the very intent that tap started. Both screens fill
 * their adapters later than they are shown, so each check first waits with AppDriver.waitUntil
 * before reading rows, items or the chart.
 */
package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.braravio.library.data.Tide;
import com.calvarix.android.R;
import com.calvarix.android.TidesAdapter;
import com.calvarix.android.activity.TideDetailActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Tides: the stations near a spot, then one station's events and chart. */
@RunWith(RobolectricTestRunner.class)
public class TidesTest {

    @Test
    public void nearbyTideStationsOpenTheirEventsInTimeOrderAndChart() {
        AppDriver.backend();
        AppDriver.startApp();
        // as StationDetailActivity's "Nearby tides" button builds it for Crissy Field
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TideListActivity.class);
        intent.putExtra("spotLat", 37.806);
        intent.putExtra("spotLon", -122.465);
        TideListActivity list = AppDriver.show(TideListActivity.class, intent);
        ListView rows = list.findViewById(R.id.TideActivityList);
        // The adapter may be unset or still empty until the station answer arrives, so both are
        // checked before row 0 is read.
        AppDriver.waitUntil("tide stations", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertTrue(AppDriver.shownTexts(rows.getAdapter().getView(0, null, rows)).toString(),
                AppDriver.shownTexts(rows.getAdapter().getView(0, null, rows)).toString().contains("San Francisco, Golden Gate"));
        // The click should start TideDetailActivity; nextStartedActivity returns that intent, so
        // its extras can be checked and the same intent reused to open the screen.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent detailIntent = AppDriver.nextStartedActivity();
        assertEquals("San Francisco, Golden Gate", detailIntent.getStringExtra("tideName"));

        TideDetailActivity detail = AppDriver.show(TideDetailActivity.class, detailIntent);
        StickyListHeadersListView events = detail.findViewById(R.id.TidesList);
        ImageView chart = detail.findViewById(R.id.graphImageView);
        // Waits for more than three events and for the chart ImageView to hold a BitmapDrawable,
        // so both parts of the screen have been filled before items are read.
        AppDriver.waitUntil("tide events and chart", () -> events.getAdapter() != null && events.getAdapter().getCount() > 3
                && chart.getDrawable() instanceof BitmapDrawable);
        List<Tide> items = ((TidesAdapter) events.getAdapter()).getItems();
        // The empty start compares below any non-empty string, so the first item always passes;
        // each later one must compare strictly greater, so a repeated date-and-time fails as well
        // as one out of order.
        String previous = "";
        for (Tide t : items) {
            String when = t.getDate() + " " + t.getTime();
            assertTrue(previous + " before " + when, previous.compareTo(when) < 0);
            previous = when;
        }
        // Checks only the first event: its name ends in "Tide" and it carries a value.
        assertTrue(items.get(0).getEventName().endsWith("Tide"));
        assertNotNull(items.get(0).getEventValue());
    }
}
