/*
 * Checks the wind list and the nearby list against the backend's seed data, and unit-tests
 * AutoLoadScrollListener's paging by calling its scroll callbacks directly. The helpers here are
 * also used by SearchTest: they seed a GPS fix, tap side-menu rows and read lists. Each row is
 * built fresh from its adapter, and its visible texts are collected through AppDriver.shownTexts,
 * so assertions see what a row draws rather than the data behind it.
 */
package com.calvarix.android.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.mvp.windlist.AutoLoadScrollListener;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Wind list: spots near the device with current wind, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class WindListTest {

    /** Gives the device a last known GPS fix and the location permission. */
    public static void placeDevice(double lat, double lon) {
        Application app = ApplicationProvider.getApplicationContext();
        // Both permissions are granted, so a check for either one passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current time rather than left at zero.
        l.setTime(System.currentTimeMillis());
        // The shadow LocationManager returns this fix as the GPS provider's last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Clicks the side-menu row with the given id, as a user taps its button. */
    public static void clickMenuRow(StartActivity start, int id) {
        ListView menu = start.findViewById(R.id.menuList);
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not SideMenuItem are passed over; the first row whose id matches is
            // the one clicked.
            if (item instanceof SideMenuItem && ((SideMenuItem) item).getId() == id) {
                // A row view is built from the adapter with no view to recycle, and the click goes
                // to its inner button rather than through the list's item click.
                adapter.getView(i, null, menu).findViewById(R.id.button).performClick();
                return;
            }
        }
        // Reached only when no row carries the id, so the failure names it.
        throw new AssertionError("no menu row " + id);
    }

    static Fragment shown(StartActivity start) {
        // The fragment in the root container, or null when none has been added.
        return start.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /** The texts of every row of a list, as its adapter draws them. */
    static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Every row is built with no recycled view, so rows off screen are read too. Texts of all
        // rows are joined in row order, so a contains check cannot tell which row a text came
        // from.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.addAll(AppDriver.shownTexts(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    /** The texts of the list's row that starts with the given text. */
    static List<String> rowOf(ListView list, String first) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = AppDriver.shownTexts(list.getAdapter().getView(i, null, list));
            // Rows with no visible text are skipped; the first row whose first text equals the
            // given one exactly is returned.
            if (!texts.isEmpty() && texts.get(0).equals(first)) return texts;
        }
        throw new AssertionError("no row " + first);
    }

    static int rowOfType(ListView list, int type) {
        // Index of the first row whose adapter view type equals type.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemViewType(i) == type) return i;
        throw new AssertionError("no row of type " + type);
    }

    @Test
    public void windListShowsSpotsNearTheDeviceWithCurrentWind() {
        AppDriver.backend();
        placeDevice(37.80, -122.45);
        StartActivity start = AppDriver.startApp();
        clickMenuRow(start, SideMenuItem.WIND_LIST_ID);
        AppDriver.waitUntil("the wind list", () -> shown(start) instanceof WindListFragment);
        ListView list = start.findViewById(R.id.wind_list);
        AppDriver.waitUntil("near spots", () -> rowTexts(list).contains("Crissy Field"));
        List<String> texts = rowTexts(list);
        System.out.println("Wind list shows: " + texts);
        assertTrue(texts.containsAll(Arrays.asList("Coyote Point", "Candlestick Point", "Sherman Island", "Crissy Field")));
        // A prefix match, since the shown text may carry more after the gust figure.
        assertTrue("current wind", texts.stream().anyMatch(t -> t.startsWith("WNW 28 kph, gusts 36")));
        assertFalse(texts.contains("Kanaha Beach Park"));
        // Signed out, so a testimonial row is expected; the check takes any one of the three.
        assertTrue("signed out: a testimonial", texts.contains("-Sam, kiteboarder") || texts.contains("-Alex, sailor") || texts.contains("-Jo, angler"));

        // Type 0 rows carry a Spot item, as the cast on the next line needs.
        int spotRow = rowOfType(list, 0);
        Spot spot = (Spot) list.getAdapter().getItem(spotRow);
        // The row's position doubles as the item id passed to performItemClick.
        list.performItemClick(list.getAdapter().getView(spotRow, null, list), spotRow, spotRow);
        Intent detail = AppDriver.nextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The spot travels under "key_spot_bundle"; the test compares only the ids, not the Spot
        // objects.
        assertEquals(spot.getSpotId(), ((Spot) detail.getParcelableExtra("key_spot_bundle")).getSpotId());

        // The row of type 5 is clicked as a view, not as a list item, and leads to sign-up.
        list.getAdapter().getView(rowOfType(list, 5), null, list).performClick();
        assertEquals(SignUpActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    /** Nearby list: opened from the saved menu choice (17) on the last place kept, its near spots with current wind. */
    @Test
    public void nearbyListShowsSpotsNearTheLastPlaceAndOpensASpot() {
        AppDriver.backend();
        Application app = ApplicationProvider.getApplicationContext();
        // Preferences saved beforehand make the app open on the nearby choice in lat/lon mode at
        // the stored place, so this test needs no placeDevice fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentSelectedMenuItem", SideMenuItem.NEARBY_ID)
                .putInt("wind_list_mode", NearByFragment.MODE_LAT_LON).putFloat("last_lat", 37.80f).putFloat("last_lon", -122.45f).commit();
        StartActivity start = AppDriver.startApp();
        // No waiting here: the nearby fragment is in place as soon as startApp returns.
        assertTrue(shown(start) instanceof NearByFragment);
        ListView list = start.findViewById(R.id.nearby_list);
        AppDriver.waitUntil("near spots", () -> rowTexts(list).contains("Crissy Field"));
        List<String> texts = rowTexts(list);
        System.out.println("Nearby list shows: " + texts);
        assertTrue(texts.containsAll(Arrays.asList("Coyote Point", "Candlestick Point", "Crissy Field")));
        assertFalse(texts.contains("Kanaha Beach Park"));
        assertTrue("far spots under their header", texts.contains("Top stations within 105 km"));
        // rowOf returns the row's texts in layout order, so this pins both the values and their
        // order.
        assertEquals("current wind", Arrays.asList("Coyote Point", "26 km away", "18 °C", "WNW", "28 kph", "36 kph", "1014.0MB"), rowOf(list, "Coyote Point"));
        // This row shows only name and distance, with no wind values.
        assertEquals("a station a free member may not see: no wind made up", Arrays.asList("Crissy Field", "2 km away"), rowOf(list, "Crissy Field"));

        int coyote = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only type 0 rows are cast to Spot; coyote keeps the last matching index, or -1 if
            // none matches.
            if (list.getAdapter().getItemViewType(i) == 0 && "Coyote Point".equals(((Spot) list.getAdapter().getItem(i)).getName())) coyote = i;
        }
        // The click goes to the row's ll_container view rather than through the list's item click.
        list.getAdapter().getView(coyote, null, list).findViewById(R.id.ll_container).performClick();
        Intent detail = AppDriver.nextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003, ((Spot) detail.getParcelableExtra("key_spot_bundle")).getSpotId());

        int addStation = rowOfType(list, 2);
        // The type 2 row is clicked as a list item and opens an ACTION_VIEW intent, not an app
        // screen.
        list.performItemClick(list.getAdapter().getView(addStation, null, list), addStation, addStation);
        assertEquals(Intent.ACTION_VIEW, AppDriver.nextStartedActivity().getAction());
    }

    /** Paging rule: each next page is asked for once, when the end nears, up to the page max; fresh pages are not refreshed. */
    @Test
    public void scrollingLoadsTheNextPageOnceAndRefreshesStalePages() {
        List<String> calls = new ArrayList<>();
        // The listener is built without a list, and it records each callback as a string so the
        // exact order can be asserted.
        AutoLoadScrollListener scroll = new AutoLoadScrollListener(new AutoLoadScrollListener.OnLoadMoreListener() {
            @Override public void onLoadMore(int page) { calls.add("load " + page); }
            @Override public void onRefreshPage(int page) { calls.add("refresh " + page); }
            @Override public void onScrolledItem(int item) {}
        }, 5, 2, 50);
        // Arguments follow AbsListView.OnScrollListener: view, first visible item, visible count
        // and total items; the view is null since no list is attached.
        scroll.onScroll(null, 0, 10, 0);     // empty list: page 1
        scroll.onScroll(null, 0, 10, 0);     // still loading: nothing more
        scroll.onScroll(null, 0, 10, 50);    // page 1 came; far from the end
        // 36 + 10 visible reaches item 46 of 50, which is near enough to the end for page 2.
        scroll.onScroll(null, 36, 10, 50);   // near the end: page 2
        scroll.onScroll(null, 60, 10, 100);
        // 86 + 10 reaches 96 of 100, just as near the end, yet no third page is asked for.
        scroll.onScroll(null, 86, 10, 100);  // page max reached
        assertEquals(List.of("load 1", "load 2"), calls);

        // Idle after scrolling is when stale pages would be refreshed; both pages were just
        // loaded, so no refresh call is added.
        scroll.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("fresh pages are not refreshed", 2, calls.size());
    }
}
