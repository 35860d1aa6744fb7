/*
 * Tests the wind forecast map in an app run under Robolectric against the test backend. It checks
 * that tapping a point fills the spot preview with that point's forecast, and that the flow map
 * loads a wind field for the area. Both tests start from forecastMapAt. It opens the forecast row,
 * waits for the fragment's own forecast request to finish, pans to the place, then waits for the
 * time-step label to read "+0 hrs". The tap test also installs PhoneBitmapFactory, so a resource
 * that can't be found decodes to null instead of throwing.
 */
package com.calvarix.android.map;

import static com.calvarix.android.map.UniversalMapTest.forecastMapDone;
import static com.calvarix.android.map.UniversalMapTest.openRow;
import static com.calvarix.android.map.UniversalMapTest.pickMode;
import static com.calvarix.android.map.UniversalMapTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.shell.Shell;
import com.calvarix.android.testing.AppDriver;
import com.calvarix.android.testing.MapHost;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The forecast maps: a tapped point's forecast, and the flow map's wind field. */
@RunWith(RobolectricTestRunner.class)
public class ForecastMapTest {

    /** Opens the wind forecast map from the menu and moves it to a place, until its first time step shows. */
    static UniversalMapFragment forecastMapAt(LatLng place) {
        UniversalMapFragment map = openRow(AppDriver.startApp(), SideMenuItem.FORECAST_ID);
        MapHost.Shown shown = shown(map);
        // The pan comes only once getFMTask has finished, so it doesn't run while the fragment's
        // first forecast request is still in flight.
        forecastMapDone(map);
        shown.pan(place, 9);
        TextView step = map.getView().findViewById(R.id.dateSublabel);
        // MapHost.await polls the lambda until it returns true; the label reading "+0 hrs" means
        // the map shows its first time step.
        MapHost.await("the first time step", () -> step.getText().toString().equals("+0 hrs"));
        return map;
    }

    /** A phone's BitmapFactory: a resource it can't open (a tapped point has no arrow drawable) decodes to null. */
    @Implements(BitmapFactory.class)
    public static class PhoneBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            try {
                return ShadowBitmapFactory.decodeResource(res, id, options);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }

    @Test
    @Config(shadows = PhoneBitmapFactory.class)
    public void tapOnTheForecastMapShowsThePointForecast() throws Exception {
        AppDriver.backend();
        LatLng crissy = new LatLng(37.806, -122.465);
        UniversalMapFragment map = forecastMapAt(crissy);
        shown(map).tap(crissy);
        View preview = map.getView().findViewById(R.id.view_spot);
        MapHost.await("the point forecast", () -> preview.getVisibility() == View.VISIBLE);
        // The token and model data come from the same backend, so the expected text follows
        // whatever the backend serves rather than fixed numbers.
        String token = Shell.api("session/getToken", "").getString("wf_token");
        JSONObject now = Shell.api("model/getModelDataByLatLon", "lat=37.806&lon=-122.465&model_id=1&wf_token=" + token)
                .getJSONArray("model_data").getJSONObject(0);
        // The tapped point isn't a named spot, so the preview's name is its coordinates in
        // parentheses.
        assertEquals("(37.806,-122.465)", ((TextView) preview.findViewById(R.id.SearchResultName)).getText().toString());
        // The expected info text is a leading space, the wind direction in degrees in parentheses,
        // then the temperature rounded by Math.round. For example, wind_dir 45 and temp 14.6 give
        // " (45°), 15 °C".
        assertEquals(" (" + now.getInt("wind_dir") + "\u00B0), " + Math.round(now.getDouble("temp")) + " \u00B0C",
                ((TextView) preview.findViewById(R.id.SearchResultInfotext)).getText().toString());
    }

    @Test
    public void flowMapGetsTheAreaWindField() {
        AppDriver.backend();
        UniversalMapFragment map = forecastMapAt(new LatLng(20.9, -156.4));
        pickMode(map, map.getString(R.string.flow_map_menu_title));
        // overlayFlowView and its fields flowVizData, data, streams and path are read by
        // reflection, so renaming them in the fragment breaks this test.
        Object flow = ReflectionHelpers.getField(map, "overlayFlowView");
        MapHost.await("the wind field", () -> ReflectionHelpers.getField(flow, "flowVizData") != null);
        // The outer list is flattened one level by flatMap, so each element uv is one [u, v] pair
        // of Doubles.
        List<List<List<Double>>> field = ReflectionHelpers.getField(ReflectionHelpers.getField(flow, "flowVizData"), "data");
        // Kanaha's trade wind from the NE: every vector [u, v] blows to the SW
        assertTrue(field.stream().flatMap(List::stream).allMatch(uv -> uv.get(0) < 0 && uv.get(1) < 0));
        // the field covers the view, so nearly every particle finds a start in it
        List<?> streams = ReflectionHelpers.getField(flow, "streams");
        // A stream counts as started when its path list is non-empty.
        long started = streams.stream().filter(s -> !((List<?>) ReflectionHelpers.getField(s, "path")).isEmpty()).count();
        // The bound uses integer arithmetic: with 100 streams it is 100 * 3 / 4 = 75, so at least
        // 76 must have started. The failure message shows the count.
        assertTrue(started + " of " + streams.size(), started > streams.size() * 3 / 4);
    }
}
