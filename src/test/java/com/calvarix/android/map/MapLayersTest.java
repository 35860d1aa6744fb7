/*
 * Tests the map's other modes: favourites after sign-in, the onsite-report button, the radar
 * animation, the satellite and SST tile layers, and marker highlighting. Each test starts the
 * backend and app and opens a side-menu row through the UniversalMapTest helpers. It then reads
 * back what the fragment put on the GoogleMap through MapHost.Shown: markers, tile overlay options
 * and marker icons. The helpers shownFrames, layer and marker pick out the visible radar frames, a
 * mode's CustomTileProvider, and a marker by its title.
 */
package com.calvarix.android.map;

import static com.calvarix.android.map.UniversalMapTest.openRow;
import static com.calvarix.android.map.UniversalMapTest.pickMode;
import static com.calvarix.android.map.UniversalMapTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.shell.Shell;
import com.calvarix.android.spots.WindListTest;
import com.calvarix.android.testing.AppDriver;
import com.calvarix.android.testing.MapHost;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The map's favourites mode, its onsite-report button and its radar, satellite and SST layers. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {

    @Test
    public void favouritesModeShowsTheProfilesSpots() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // Sign-in comes before the map opens, because the favourites mode asks free members to
        // sign in.
        AppDriver.signIn("rider@example.com", "windy123");
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        MapHost.Shown shown = shown(map);
        pickMode(map, map.getString(R.string.favorite_stations_map));
        // getMode is static, so it reports the mode last set on the fragment.
        assertEquals(3, UniversalMapFragment.getMode());
        MapHost.await("the favourites' markers", () -> shown.markers().size() == 2);
        // The titles are sorted before comparing, so the order in which the markers were added
        // doesn't matter.
        List<String> titles = shown.markers().stream().map(Marker::getTitle).sorted().collect(Collectors.toList());
        assertEquals(List.of("1001", "3001"), titles);
    }

    @Test
    public void reportButtonOpensTheReportAtTheDevicesPlace() {
        AppDriver.backend();
        Application app = ApplicationProvider.getApplicationContext();
        // This device position is what the report intent is expected to carry as its LAT_KEY and
        // LON_KEY extras.
        WindListTest.placeDevice(37.806, -122.465);
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.ONSITE_REPORT_ID);
        shown(map);
        // Drains every activity started so far, so the next one read is the one the report button
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        start.findViewById(R.id.btnReport).performClick();
        Intent[] report = new Intent[1];
        // A lambda can't assign a local variable, so the started intent goes into a one-element
        // array; await repeats until it is non-null.
        MapHost.await("the report screen", () -> (report[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(OnsiteReportActivity.class.getName(), report[0].getComponent().getClassName());
        // A missing extra reads as the default 0 and fails the comparison within 1e-9.
        assertEquals(37.806, report[0].getDoubleExtra(OnsiteReportActivity.LAT_KEY, 0), 1e-9);
        assertEquals(-122.465, report[0].getDoubleExtra(OnsiteReportActivity.LON_KEY, 0), 1e-9);
        OnsiteReportActivity form = AppDriver.show(OnsiteReportActivity.class, report[0]);
        AppDriver.waitUntil("the nearest spot's wind", form::isDataLoaded);
    }

    @Test
    public void radarAnimationStepsThroughTheStandInsDates() {
        AppDriver.backend();
        UniversalMapFragment map = openRow(AppDriver.startApp(), SideMenuItem.RADAR_PRECIPITATION_ID);
        MapHost.Shown shown = shown(map);
        MapHost.await("the radar layer", () -> !shown.tileOverlays().isEmpty());
        // dateStrings is static on the fragment; it holds the radar frame times formatted as text.
        List<String> dates = ReflectionHelpers.getStaticField(UniversalMapFragment.class, "dateStrings");
        assertEquals(12, dates.size()); // the stand-in's last two hours, 10 min apart
        // base counts the overlays already on the map, so shownFrames looks only at the frame
        // layers added once playing starts.
        int base = shown.tileOverlays().size();
        View play = map.getView().findViewById(R.id.play_pause_button);
        play.performClick();
        Set<String> seen = new LinkedHashSet<>();
        // addAll returns true only when a new frame appears, so the size check runs only then.
        // LinkedHashSet keeps first-seen order, so the frames' order is compared to dates as well.
        MapHost.await("every frame shown", () -> seen.addAll(shownFrames(shown, base)) && seen.size() == dates.size());
        assertEquals(dates, new ArrayList<>(seen));
        // paused on the last frame and played again: one new set of frames, all hidden while they load
        play.performClick();
        play.performClick();
        // The second play adds one overlay per date after base. shownFrames returns an empty list,
        // so none of the new overlays is fully opaque yet.
        assertEquals(base + dates.size(), shown.tileOverlays().size());
        assertEquals(List.of(), shownFrames(shown, base));
    }

    /**
     * Returns the dates of the overlays added after base whose transparency is exactly 0,
     * formatted by Utils.getFormattedRadarTimeString. A frame that is partly transparent is not
     * counted.
     */
    static List<String> shownFrames(MapHost.Shown shown, int base) {
        List<TileOverlayOptions> all = shown.tileOverlays();
        return all.subList(base, all.size()).stream().filter(o -> o.getTransparency() == 0)
                .map(o -> Utils.getFormattedRadarTimeString(((CustomTileProvider) o.getTileProvider()).tileDate)).collect(Collectors.toList());
    }

    @Test
    public void satelliteAndProMembersSstLayers() {
        AppDriver.backend().setMemberLevel("rider@example.com", 49);
        StartActivity start = AppDriver.startApp();
        AppDriver.signIn("rider@example.com", "windy123");
        Shell.clickRow(start, start.getString(R.string.setup_and_help)); // Settings loads the members' levels of SST
        AppDriver.waitUntil("the SST levels", () -> SettingsFragment.sstArrayList != null && SettingsFragment.sstArrayList.contains("49"));
        UniversalMapFragment map = openRow(start, SideMenuItem.SATELLITE_CLOUDS_ID);
        MapHost.Shown shown = shown(map);
        MapHost.await("the satellite layer", () -> layer(shown, 6) != null);
        // getTile(5, 12, 5) returns a tile 256 pixels wide, matching the tile size the fragment
        // asks for.
        assertEquals(256, layer(shown, 6).getTile(5, 12, 5).width);

        pickMode(map, map.getString(R.string.sst_map));
        assertEquals(7, UniversalMapFragment.getMode());
        MapHost.await("the SST layer", () -> layer(shown, 7) != null);
        // the newest of the stand-in's SST dates (yesterday, 00:00 UTC), as its URL takes it
        assertEquals(LocalDate.now(ZoneOffset.UTC).minusDays(1) + "%2000:00:00", layer(shown, 7).getSSTDate());
        assertEquals(256, layer(shown, 7).getTile(5, 12, 5).width);
    }

    /** The layer of the map's own tile provider in a mode (5 radar, 6 satellite, 7 SST). */
    static CustomTileProvider layer(MapHost.Shown shown, int mode) {
        // Returns the first provider whose reflected mode matches, or null; the awaits above treat
        // null as "not loaded yet".
        return shown.tileOverlays().stream().map(TileOverlayOptions::getTileProvider).filter(p -> p instanceof CustomTileProvider
                && (int) ReflectionHelpers.getField(p, "mode") == mode).map(p -> (CustomTileProvider) p).findFirst().orElse(null);
    }

    @Test
    public void tappingAnotherSpotGivesTheFirstItsPlainMarkerBack() {
        AppDriver.backend();
        MapHost.Shown shown = shown(openRow(AppDriver.startApp(), SideMenuItem.OBSERVATION_ID));
        shown.pan(new LatLng(37.75, -122.4), 9);
        // At zoom 9 on this center, three spot markers come into view.
        MapHost.await("markers", () -> shown.markers().size() == 3);
        Marker coyote = marker(shown, "1003"), candlestick = marker(shown, "1004");
        // The untapped icon is kept for reference; Bitmap.sameAs compares the pixels.
        Bitmap plain = (Bitmap) shown.icon(coyote);
        shown.tap(coyote);
        assertFalse(plain.sameAs((Bitmap) shown.icon(coyote)));
        shown.tap(candlestick);
        // Tapping a second marker restores the first marker's plain icon.
        assertTrue(plain.sameAs((Bitmap) shown.icon(coyote)));
    }

    static Marker marker(MapHost.Shown shown, String title) {
        // get() throws NoSuchElementException when no marker has the title, which fails the test.
        return shown.markers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }
}
