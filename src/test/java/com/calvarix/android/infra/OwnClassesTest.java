/*
 * Tests app classes that keep rules of their own. One group covers map settings as they pass into
 * and back out of MapSettingsActivity, and through Gson JSON in preferences. The others cover the
 * grouped alerts adapter's row layout, reordering favorites by drag, the auto-update service's
 * timer, and Alert's unit and time handling. Each test builds the object directly, hands it to a
 * screen or calls it, then reads the state back. The sources are views, preferences, the result
 * intent or the recorded messages. The service test gets its timing from advancing the main looper
 * by hand.
 */
package com.calvarix.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.braravio.library.data.Profile;
import com.calvarix.android.GroupedAlertsListAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotRecyclerViewAdapter;
import com.calvarix.android.activity.MapSettingsActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.support.ItemMoveCallback;
import com.calvarix.android.testing.AppDriver;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's own new classes that carry rules of their own. */
@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

    @Test
    public void mapSettingsComeBackAsSetThroughTheSettingsScreenAndThePreference() {
        // The 1 and the 40 passed here come back below as getDuration() and getOpacity(), and the
        // list holds the model names the model dialog shows.
        MapSettingsControl settings = new MapSettingsControl("terrain", 1, 0, 40, Arrays.asList("NAM", "GFS"));
        settings.setMode(1);
        settings.setOnsiteReports(true);
        settings.setNautical(true);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MapSettingsActivity.class);
        intent.putExtra("settings_class", settings); // as MapSettingsActivity.startForResult puts it
        MapSettingsActivity screen = AppDriver.show(MapSettingsActivity.class, intent);
        assertTrue(((ToggleButton) screen.findViewById(R.id.onsite_reports_toggle)).isChecked());
        assertTrue(((ToggleButton) screen.findViewById(R.id.nautical_charts_toggle)).isChecked());
        // Radar was never set, so its toggle must start off while the two layers set above start
        // on.
        assertFalse(((ToggleButton) screen.findViewById(R.id.radar_toggle)).isChecked());
        // The map type is given as "terrain" and shown as "Terrain", and duration 1 is shown with
        // the last_48_hours string.
        assertEquals("Terrain", ((TextView) screen.findViewById(R.id.map_txt)).getText().toString());
        assertEquals(screen.getString(R.string.last_48_hours), ((TextView) screen.findViewById(R.id.duration_txt)).getText().toString());

        // The map keeps them as Gson JSON under "map_settings" and reads them back from there.
        String json = new Gson().toJson(settings);
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("map_settings", json).commit();
        MapSettingsControl back = new Gson().fromJson(
                PreferenceManager.getDefaultSharedPreferences(screen).getString("map_settings", null), MapSettingsControl.class);
        // The Gson round-trip through the preference must give an object equal to the one saved,
        // with every checked field intact.
        assertEquals(settings, back);
        assertTrue(back.isOnsiteReports() && back.isNautical() && back.getOpacity() == 40 && back.getDuration() == 1);
        // Server lists don't count as a change; a layer does.
        back.setProfiles(new ArrayList<Profile>());
        assertEquals(settings, back);
        back.setRadar(true);
        assertNotEquals(settings, back);
    }

    @Test
    public void aForecastModesModelRowPicksTheModelThatComesBack() {
        MapSettingsControl settings = new MapSettingsControl("terrain", 1, 0, 40, Arrays.asList("NAM", "GFS"));
        // Model names and forecast ids line up by index: choosing index 1 shows "GFS" and the
        // returned settings carry "22".
        settings.setForecastIds(Arrays.asList("11", "22"));
        settings.setMode(2);
        MapSettingsActivity screen = AppDriver.show(MapSettingsActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), MapSettingsActivity.class).putExtra("settings_class", settings));
        // Tapping the model row opens an AlertDialog list, and item 1 is clicked in it.
        screen.findViewById(R.id.forecast_model_layout).performClick();
        ListView models = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        models.performItemClick(models.getAdapter().getView(1, null, models), 1, 1);
        assertEquals("GFS", ((TextView) screen.findViewById(R.id.forecast_model_txt)).getText().toString());
        // btnLeft in the custom action bar sets the result intent, and the settings come back
        // under the same "settings_class" key they came in under.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.btnLeft).performClick();
        MapSettingsControl back = (MapSettingsControl) shadowOf(screen).getResultIntent().getSerializableExtra("settings_class");
        assertEquals("22", back.getLastForecastId());
    }

    @Test
    public void groupedAdapterGivesAHeaderRowPerSection() {
        Context context = ApplicationProvider.getApplicationContext();
        GroupedAlertsListAdapter adapter = new GroupedAlertsListAdapter(context);
        // Two sections give header rows at 0 and 3 and item rows at 1, 2 and 4, so the count is 2
        // headers + 3 items = 5.
        adapter.addSection("Active", new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Arrays.asList("a1", "a2")));
        adapter.addSection("Inactive", new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Arrays.asList("i1")));
        LinearLayout parent = new LinearLayout(context);
        assertEquals(5, adapter.getCount());
        assertEquals("Active", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.section_header_title)).getText().toString());
        assertEquals("Inactive", ((TextView) adapter.getView(3, null, parent).findViewById(R.id.section_header_title)).getText().toString());
        // Position 2 maps to the first section's second item, "a2"; position 4 maps to the second
        // section's only item.
        assertEquals("a2", adapter.getItem(2));
        assertEquals("i1", ((TextView) adapter.getView(4, null, parent)).getText().toString());
        // Header rows are disabled and item rows are enabled.
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(1) && adapter.isEnabled(4));
        // Item rows of the second section report a view type one higher than those of the first
        // section.
        assertEquals(adapter.getItemViewType(1), adapter.getItemViewType(4) - 1);
    }

    @Test
    public void dragCallbackMovesAFavoriteRow() {
        AppDriver.backend();
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<SpotListItem> favorites = new ArrayList<>();
        // Five favorites with ids 1001 to 1005 sit at positions 0 to 4.
        for (int i = 0; i < 5; i++) {
            Spot spot = new Spot();
            spot.setSpotId(1001 + i);
            spot.setFavSpotId(1001 + i);
            spot.setName("Spot " + i);
            spot.setType(1);
            favorites.add(spot);
        }
        SpotRecyclerViewAdapter adapter = new SpotRecyclerViewAdapter(activity, R.layout.spot_list_item,
                favorites, new ArrayList<>(), new ArrayList<>(), null, null);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind visible rows;
        // before layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        // Long-press dragging is off, so the move is driven by calling onMove directly.
        assertFalse(callback.isLongPressDragEnabled());
        // Moving position 0 to 2 pulls 1002 and 1003 up by one each: [1001,1002,1003,1004,1005]
        // becomes [1002,1003,1001,1004,1005]. The new order is then stored as JSON from each id to
        // its index.
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2)));
        List<Integer> ids = new ArrayList<>();
        for (SpotListItem s : favorites) ids.add(((Spot) s).getSpotId());
        assertEquals(Arrays.asList(1002, 1003, 1001, 1004, 1005), ids);
        assertEquals("{\"1002\":0,\"1003\":1,\"1001\":2,\"1004\":3,\"1005\":4}",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("local_favorite_sort", null));
    }

    @Test
    public void autoUpdateServiceSendsARefreshEveryAutoRefreshMinutes() {
        Context context = ApplicationProvider.getApplicationContext();
        // With "1", one refresh each minute gives none by 59 s and two by 179 s, at 60 s and 120
        // s, which is what the checks below expect.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_refresh", "1").commit();
        List<Message> refreshes = new ArrayList<>();
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                refreshes.add(msg);
            }
        };
        Intent intent = new Intent(context, AutoUpdateService.class);
        // The service sends its refreshes through this Messenger, which delivers them to screen on
        // the main looper, where they are recorded.
        intent.putExtra("com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", new Messenger(screen));
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, refreshes.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(2, refreshes.size());
        // After destroy, five more minutes pass with no further refresh.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(2, refreshes.size());

        // "Never" stops the service without a refresh.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_refresh", "0").commit();
        // The second start reads "0" and must stop the service itself, with no refresh sent.
        ServiceController<AutoUpdateService> never = Robolectric.buildService(AutoUpdateService.class, intent).create().startCommand(0, 2);
        assertTrue(shadowOf(never.get()).isStoppedBySelf());
    }

    @Test
    public void alertKeepsWindInMphAndTimesAsTheServerTakesThem() {
        Alert alert = new Alert();
        // Wind is kept in mph and rounded: 20 kts is about 23.02 mph, so 23, and 40 kph is about
        // 24.85 mph, so 25. A max of 9999 is kept as given.
        alert.setWindMin(20, "kts");
        alert.setWindMax(9999, "kph");
        // Times come back as two-digit "HH:mm", so hour 7 and minute 5 become "07:05".
        alert.setFromTime(7, 5);
        alert.setToTime(18, 30);
        assertEquals(23, alert.getWindMin());
        assertEquals(9999, alert.getWindMax());
        alert.setWindMax(40, "kph");
        assertEquals(25, alert.getWindMax());
        assertEquals("07:05", alert.getFromTime());
        assertEquals("18:30", alert.getToTime());
    }
}
