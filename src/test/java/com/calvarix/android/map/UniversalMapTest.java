/*
 * Tests the map fragment opened from the side menu, and holds the helpers the other map tests
 * share. openRow clicks a menu row and waits for a UniversalMapFragment at the root. shown waits
 * until the fragment has a cluster manager, then wraps its GoogleMap for reading back markers,
 * tile overlays and icons. pickMode and clickRow drive the mode sheet and lists, frames advances
 * the main looper, and forecastMapDone waits on the fragment's own forecast task. The tests cover
 * mode switching, tile URLs, sign-in gates, saved settings, the wind legend and upsell, forecast
 * models, spot markers, radar tiles and onsite-report clusters.
 */
package com.calvarix.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.spots.WindListTest;
import com.calvarix.android.testing.AppDriver;
import com.calvarix.android.testing.MapHost;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The map (UniversalMapFragment) opened from the side menu. The served Maps SDK runs on the host's renderer
 * (MapHost), which draws nothing: tests read back what the app put on the GoogleMap.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalMapTest {

    /** Clicks a side-menu row's button, as a user does, and returns the map it shows. */
    static UniversalMapFragment openRow(StartActivity start, int id) {
        WindListTest.clickMenuRow(start, id);
        // The fragment is swapped in on the main looper, so the root is polled rather than read
        // once.
        MapHost.await("the map", () -> start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof UniversalMapFragment);
        return (UniversalMapFragment) start.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    @Test
    public void menuRowsOpenTheMapInTheirModes() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.RADAR_PRECIPITATION_ID);
        // Going by the mode numbers the layer helper documents, 5 is radar.
        assertEquals(5, UniversalMapFragment.getMode());
        assertEquals(map.getString(R.string.radar_map), ((TextView) map.getView().findViewById(R.id.map_type_text)).getText().toString());
        // a row picked while the map shows switches the shown map to its mode
        assertEquals(map, openRow(start, SideMenuItem.ONSITE_REPORT_ID));
        assertEquals(1, UniversalMapFragment.getMode());
        assertEquals(map.getString(R.string.onsite_reports), ((TextView) map.getView().findViewById(R.id.map_type_text)).getText().toString());
    }

    @Test
    public void radarAndNauticalTileUrls() throws Exception {
        AppDriver.backend();
        UniversalMapFragment map = openRow(AppDriver.startApp(), SideMenuItem.OBSERVATION_ID);
        // currentDateValue is static; setting it to fixed epoch milliseconds makes the radar URL
        // predictable. The URL shows that instant in UTC ISO form.
        ReflectionHelpers.setStaticField(UniversalMapFragment.class, "currentDateValue", new Date(1700000000000L));
        assertEquals("https://radar-tiles.example/tiles/SeamlessHSR/2023-11-14T22:13:20Z/7/40/90.png?api_key="
                        + map.getString(R.string.radar_api_key), tileUrl(map, "radar", 40, 90, 7));
        // The nautical URL at zoom 8 asks for level 6 and puts y before x: 8 - 2 = 6, then 90,
        // then 40.
        assertEquals("https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/6/90/40",
                tileUrl(map, "nautical", 40, 90, 8));
    }

    @Test
    public void gatedMapModesAskFreeMembersToSignIn() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        pickMode(map, map.getString(R.string.sst_map));
        // The modes list is taken from the sheet fragment tagged "bottom sheet message" before the
        // gate prompt is answered.
        RecyclerView modes = ((DialogFragment) map.getChildFragmentManager().findFragmentByTag("bottom sheet message")).getDialog().findViewById(R.id.map_type_list_view);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // The gate is declined with its negative button.
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the sheet stays open under the prompt: favourites need sign-in
        clickRow(modes, map.getString(R.string.favorite_stations_map));
        // Favourites raise their own, new AlertDialog prompt instead of switching mode.
        assertTrue(ShadowDialog.getLatestDialog() != gate && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Neither gated mode was applied, so the mode stays 0.
        assertEquals(0, UniversalMapFragment.getMode());
    }

    @Test
    public void pickingAModeSavesTheMapSettings() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        pickMode(map, map.getString(R.string.satellite_map));
        assertEquals(6, UniversalMapFragment.getMode());
        assertEquals(map.getString(R.string.satellite_map), ((TextView) map.getView().findViewById(R.id.map_type_text)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(start);
        // A missing "observation_map_mode" reads as 0, so the assert fails unless the mode was
        // saved.
        assertEquals(6, prefs.getInt("observation_map_mode", 0));
        // "map_settings" holds MapSettingsControl as Gson JSON.
        MapSettingsControl saved = new Gson().fromJson(prefs.getString("map_settings", null), MapSettingsControl.class);
        assertTrue(saved.isSatellite());
    }

    @Test
    public void windMapShowsLegendAndUpsellsFreeMembers() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        // The free, plus and late-station legend labels show as soon as the map opens.
        assertTrue(AppDriver.shownTexts(map.getView()).containsAll(Arrays.asList(
                map.getString(R.string.free), map.getString(R.string.plus), map.getString(R.string.late_station))));
        // the upsell shows once the map refreshes (here: the wind map picked again from the modes)
        pickMode(map, map.getString(R.string.wind_map));
        View upsell = map.getView().findViewById(R.id.upsellStationLayout);
        assertEquals(View.VISIBLE, upsell.getVisibility());
        assertTrue(AppDriver.shownTexts(upsell).contains("Get Pro & Plus Stations!"));
        upsell.performClick();
        // Tapping the upsell starts SignUpActivity on the start activity.
        assertEquals(SignUpActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the map-modes sheet with its button and taps a mode. */
    static void pickMode(UniversalMapFragment map, String title) {
        map.getView().findViewById(R.id.map_type_button).performClick();
        MapHost.await("the map modes", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.map_type_list_view);
        frames();
        // findViewsWithText finds only rows already laid out. If the title isn't among them, the
        // list scrolls to its last row and lays out again before a second try.
        if (AppDriver.shownTexts(list).contains(title)) {
            clickRow(list, title);
            return;
        }
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        frames();
        clickRow(list, title);
    }

    /** Clicks the clickable row that holds a text. */
    static void clickRow(View root, String text) {
        frames();
        List<View> found = new ArrayList<>();
        // findViewsWithText takes an ArrayList<View>; the double cast passes the List through to
        // it.
        root.findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        // On failure the message lists the texts shown under root.
        assertTrue("no row " + text + " in " + AppDriver.shownTexts(root), !found.isEmpty());
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Frames run again after the click, so its effects are laid out before the caller reads
        // them.
        frames();
    }

    /** Lets a few frames pass (layout of lists): with the map shown, frames run only as time passes. */
    static void frames() {
        // Runs the main looper for 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String tileUrl(UniversalMapFragment map, String overlay, int x, int y, int zoom) {
        // getTileOverlay is private; it is called by reflection with the overlay name and a tile
        // size of 256.
        TileOverlayOptions o = ReflectionHelpers.callInstanceMethod(map, "getTileOverlay",
                ClassParameter.from(String.class, overlay), ClassParameter.from(int.class, 256));
        return ((UrlTileProvider) o.getTileProvider()).getTileUrl(x, y, zoom).toString();
    }

    @Test
    public void forecastMapGetsModelsAndTimeSteps() throws Exception {
        AppDriver.backend();
        UniversalMapFragment map = openRow(AppDriver.startApp(), SideMenuItem.FORECAST_ID);
        shown(map);
        forecastMapDone(map);
        // GetForecastMapTask is an inner class of the fragment; its first declared constructor
        // takes the fragment, false and null.
        Class<?> type = Class.forName(UniversalMapFragment.class.getName() + "$GetForecastMapTask");
        Constructor<?> c = type.getDeclaredConstructors()[0];
        c.setAccessible(true);
        AsyncTask<String, Void, String> task = (AsyncTask<String, Void, String>) c.newInstance(map, false, null);
        // center lat, lon, zoom, width, height, lower-left lat, lon, upper-right lat, lon
        task.execute("36.6", "-121.9", "8", "400", "700", "36.0", "-122.5", "37.2", "-121.3");
        TextView model = map.getView().findViewById(R.id.map_model_text);
        // Polls until the task has finished, which also means its result has been applied to the
        // views.
        MapHost.await("the forecast map", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("GLB", model.getText().toString());
        SeekBar bar = ReflectionHelpers.getStaticField(UniversalMapFragment.class, "mSeekBar");
        // The bar runs from 0 to 15: 45 / 3 = 15 steps after +0 hrs.
        assertEquals(15, bar.getMax()); // 48 h at 3 h steps: +0 .. +45 hrs
        assertEquals("+0 hrs", ((TextView) map.getView().findViewById(R.id.dateSublabel)).getText().toString());
        // The task has already finished, so cancel(false) does nothing further.
        task.cancel(false);

        // model picker: a model the member may not use offers sign-up
        model.performClick();
        MapHost.await("the model picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // HRES is the model row whose pick is expected to bring up the sign-up offer.
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "HRES");
        AlertDialog upsell = (AlertDialog) ShadowDialog.getLatestDialog();
        android.app.Application app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        while (shadowOf(app).getNextStartedActivity() != null) { } // the map's own start: permission request, setup
        upsell.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // Each poll reads the next started activity, so the intent is consumed where the await
        // first sees it.
        MapHost.await("sign-up", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SignUpActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** Waits until the forecast map's own request (models, time steps, image) has ended. */
    static void forecastMapDone(UniversalMapFragment map) {
        // getFMTask is null until the fragment starts its request, so both conditions are needed
        // before the status can be read.
        MapHost.await("the map's own forecast map", () -> ReflectionHelpers.getField(map, "getFMTask") != null
                && ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(map, "getFMTask")).getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The GoogleMap the map got from the host's renderer, once the fragment has set it up. */
    static MapHost.Shown shown(UniversalMapFragment map) {
        // clusterManager being non-null marks the fragment's map setup as done; only then is mMap
        // wrapped.
        MapHost.await("the map set up", () -> ReflectionHelpers.getField(map, "clusterManager") != null);
        return MapHost.of(ReflectionHelpers.getField(map, "mMap"));
    }

    @Test
    public void spotsInViewBecomeMarkersWhoseTapOpensTheSpot() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        MapHost.Shown shown = shown(map);
        shown.pan(new LatLng(37.75, -122.4), 9);
        MapHost.await("markers", () -> shown.markers().size() == 3);
        // The markers come back in order: index 0 is spot 1001 and index 1 is the next spot.
        Marker crissy = shown.markers().get(0), coyote = shown.markers().get(1);
        assertEquals("1001", crissy.getTitle());
        assertEquals(new LatLng(37.806, -122.465), crissy.getPosition());
        assertTrue(shown.icon(crissy) instanceof Bitmap); // MarkerDrawable's picture

        // coyote is tapped first, so the preview that shows afterwards must belong to the last
        // tap, crissy.
        shown.tap(coyote);
        shown.tap(crissy);
        View preview = map.getView().findViewById(R.id.view_spot);
        MapHost.await("the spot preview", () -> preview.getVisibility() == View.VISIBLE);
        preview.findViewById(R.id.cell_wrapper).performClick();
        // Clicking the preview's cell starts SpotDetailActivity, which carries the spot as a
        // Parcelable under "key_spot_bundle".
        Intent detail = shadowOf(start).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, ((Spot) detail.getParcelableExtra("key_spot_bundle")).getSpotId());
    }

    @Test
    public void radarModeAddsTheRadarTileLayer() {
        AppDriver.backend();
        MapHost.Shown shown = shown(openRow(AppDriver.startApp(), SideMenuItem.RADAR_PRECIPITATION_ID));
        MapHost.await("the radar layer", () -> !shown.tileOverlays().isEmpty());
        // With only the radar layer added, overlay 0 is the radar's CustomTileProvider.
        CustomTileProvider radar = (CustomTileProvider) shown.tileOverlays().get(0).getTileProvider();
        // the newest of the dates the stand-in gives, as the tiles read it
        assertTrue(radar.getDate() != null);
        assertEquals(ReflectionHelpers.getStaticField(UniversalMapFragment.class, "currentDateValue"), radar.getDate());
    }

    @Test
    public void onsiteReportsInViewBecomeClusterMarkers() {
        AppDriver.backend();
        MapHost.Shown shown = shown(openRow(AppDriver.startApp(), SideMenuItem.ONSITE_REPORT_ID));
        // Zoom 15 at the report's own place, so it shows as its own marker rather than inside a
        // larger cluster.
        shown.pan(new LatLng(37.804, -122.462), 15);
        LatLng at = new LatLng(37.804, -122.462);   // the stand-in's report at Crissy Field
        MapHost.await("the onsite report's marker", () -> shown.markers().stream().anyMatch(m -> at.equals(m.getPosition())));
        Marker report = shown.markers().stream().filter(m -> at.equals(m.getPosition())).findFirst().get();
        // OnsiteReportsRenderer's title: the narrative, then the report's notes, once
        assertTrue(report.getTitle(), report.getTitle().endsWith(". Fully powered on a 9m."));
        // The first and last index of "Fully" are equal, so the notes appear only once in the
        // title.
        assertEquals(report.getTitle(), report.getTitle().indexOf("Fully"), report.getTitle().lastIndexOf("Fully"));
    }
}
