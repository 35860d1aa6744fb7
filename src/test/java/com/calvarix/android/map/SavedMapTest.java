/*
 * Tests a map the member customises from its own sheets and then leaves. The street background and
 * radar overlay are saved into the signed-in profile and come back when the map reopens. A second
 * test checks that the search dialog moves the camera, and that answering no in the map-location
 * setting turns off the my-location layer. sheetWith waits for the latest dialog that is showing
 * and holds a given view. radarShown checks for any overlay backed by a CustomTileProvider.
 */
package com.calvarix.android.map;

import static com.calvarix.android.map.UniversalMapTest.clickRow;
import static com.calvarix.android.map.UniversalMapTest.openRow;
import static com.calvarix.android.map.UniversalMapTest.pickMode;
import static com.calvarix.android.map.UniversalMapTest.shown;
import static com.calvarix.android.spots.WindListTest.clickMenuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.MapLocationFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.shell.Shell;
import com.calvarix.android.testing.AppDriver;
import com.calvarix.android.testing.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map customised from its own buttons and saved to the profile; moved by its search dialog and the my-location setting. */
@RunWith(RobolectricTestRunner.class)
public class SavedMapTest {

    static Dialog sheetWith(int id) {
        // All three conditions are tested on each poll, since a dialog may be showing before its
        // content view is set.
        MapHost.await("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    static boolean radarShown(MapHost.Shown shown) {
        // Any CustomTileProvider counts here, whatever its mode.
        return shown.tileOverlays().stream().anyMatch(o -> o.getTileProvider() instanceof CustomTileProvider);
    }

    @Test
    public void customisedMapIsSavedToTheProfileAndReopensWithItsLayers() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        AppDriver.signIn("rider@example.com", "windy123");
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        MapHost.Shown shown = shown(map);
        map.getView().findViewById(R.id.map_settings_button).performClick();
        Dialog type = sheetWith(R.id.street_button);
        type.findViewById(R.id.street_button).performClick();
        type.findViewById(R.id.close_x).performClick();
        // mMap is the fragment's GoogleMap, read by reflection to check its map type.
        GoogleMap g = ReflectionHelpers.getField(map, "mMap");
        MapHost.await("the street map", () -> g.getMapType() == GoogleMap.MAP_TYPE_NORMAL);

        // This mode is picked by its literal title "Customize Map", not by a string resource.
        pickMode(map, "Customize Map");
        Dialog custom = sheetWith(R.id.radar_toggle);
        custom.findViewById(R.id.radar_toggle).performClick();
        custom.findViewById(R.id.close_x).performClick();
        MapHost.await("the radar layer", () -> radarShown(shown));
        // Once an overlay is toggled, the mode label reads the custom-map title.
        assertEquals(map.getString(R.string.custom_map), ((TextView) map.getView().findViewById(R.id.map_type_text)).getText().toString());
        shown.pan(new LatLng(37.75, -122.4), 9);
        // The station markers still load alongside the radar layer.
        MapHost.await("the stations beside the radar", () -> shown.markers().size() == 3);

        // leaving the changed map asks for its name and saves it to the active profile
        clickMenuRow(start, SideMenuItem.SEARCH_ID);
        // The save prompt is an AlertDialog that holds save_map_txt. Its positive button saves
        // under whatever name the field already holds.
        AlertDialog save = (AlertDialog) sheetWith(R.id.save_map_txt);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapHost.await("search", () -> start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof WindListSearchFragment);
        MapHost.await("the map saved", () -> map.getString(R.string.added_to_favorite).equals(ShadowToast.getTextOfLatestToast()));
        // The saved container is read back through the backend's profile API, using the same
        // member's token.
        JSONObject saved = Shell.api("profile/getProfiles", "wf_token=" + Shell.tokenOf("rider@example.com", "windy123"))
                .getJSONArray("profiles").getJSONObject(0).getJSONArray("containers").getJSONObject(0);
        // No name is typed, so "Map 0" is the name the dialog itself supplied.
        assertEquals("Map 0", saved.getString("container_name"));
        // options is JSON stored as a string inside the container, so it is parsed a second time.
        JSONObject options = new JSONObject(saved.getString("options"));
        assertEquals(37.75, options.getDouble("lat"), 1e-6);
        assertEquals("Map", options.getString("mapBackground"));
        assertEquals(1, options.getJSONObject("overlays").getInt("radar"));

        // Opening the same row again must apply the saved radar overlay and street background.
        UniversalMapFragment again = openRow(start, SideMenuItem.OBSERVATION_ID);
        MapHost.Shown reopened = shown(again);
        MapHost.await("the saved radar layer", () -> radarShown(reopened));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, ((GoogleMap) ReflectionHelpers.getField(again, "mMap")).getMapType());
    }

    @Test
    public void searchDialogMovesTheCameraAndMyLocationFollowsTheSetting() {
        AppDriver.backend();
        // Fine location is granted before the app starts, which the my-location layer awaited
        // below depends on.
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = AppDriver.startApp();
        UniversalMapFragment map = openRow(start, SideMenuItem.OBSERVATION_ID);
        shown(map);
        GoogleMap g = ReflectionHelpers.getField(map, "mMap");
        MapHost.await("the my-location layer", g::isMyLocationEnabled);

        start.findViewById(R.id.btnSearch).performClick();
        // button3 is the dialog's neutral button, which this dialog uses for its search action.
        AlertDialog search = (AlertDialog) sheetWith(android.R.id.button3);
        ((EditText) ((android.view.ViewGroup) search.findViewById(android.R.id.custom)).getChildAt(0)).setText("crissy");
        search.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        LatLng crissy = new LatLng(37.806, -122.465);
        MapHost.await("the camera at Crissy Field", () -> crissy.equals(g.getCameraPosition().target));
        // The zoom is compared with zero tolerance, so it must be exactly 12.
        assertEquals(12f, g.getCameraPosition().zoom, 0f);

        clickMenuRow(start, SideMenuItem.SETUP_ID);
        // Both the fragment and its view are awaited, because the button is looked up inside that
        // view.
        MapHost.await("settings", () -> start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof SettingsFragment
                && start.getSupportFragmentManager().findFragmentById(R.id.root).getView() != null);
        start.getSupportFragmentManager().findFragmentById(R.id.root).getView().findViewById(R.id.btnShowLocationOnMap).performClick();
        MapHost.await("map location", () -> start.getSupportFragmentManager().findFragmentById(R.id.root) instanceof MapLocationFragment);
        clickRow(start.getSupportFragmentManager().findFragmentById(R.id.root).getView(), start.getString(R.string.setting_no));
        UniversalMapFragment reopened = openRow(start, SideMenuItem.OBSERVATION_ID);
        shown(reopened);
        // Lets queued frames run so the reopened map has applied the setting before it is read.
        UniversalMapTest.frames();
        assertFalse(((GoogleMap) ReflectionHelpers.getField(reopened, "mMap")).isMyLocationEnabled());
    }
}
