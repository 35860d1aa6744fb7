/*
 * Checks the native forecast table in two ways. Through the screens, a station's table image opens
 * the scrolling table activity, whose Model and Parameters choices reload it. Directly, a
 * ForecastTableView is built from hand-made ModelDataObject rows and its texts and images are read
 * back. quickAction is shared with StationDetailTest and taps a row of the latest popup by title.
 * collectImages walks a view tree depth first and gathers the resource ids its images were created
 * from.
 */
package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.ForecastTableView;
import com.calvarix.android.R;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.ModelDataObject;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The native forecast table: models of the spot, the table drawn from model data, a model choice. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTableTest {

    /** Taps a row of the last shown QuickAction popup by its title. */
    static void quickAction(String title) {
        // Robolectric records popup windows on the application's shadow, so the popup is found
        // there rather than through an activity.
        Application app = ApplicationProvider.getApplicationContext();
        ViewGroup rows = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Casts every child to TextView and compares titles exactly. A non-text row would
            // throw ClassCastException.
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(title)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        // No row has the title, so the test fails here with a message instead of tapping nothing.
        throw new AssertionError(title + " not in the popup");
    }

    @Test
    public void stationTableOpensTheModelTableAndAModelOrParametersChoiceReloadsIt() {
        AppDriver.backend();
        AppDriver.startApp();
        // Uses StationDetailTest's intent for station 1001, so this screen opens the same way the
        // map's info window opens it.
        StationDetailActivity station = AppDriver.show(StationDetailActivity.class, StationDetailTest.stationIntent(1001));
        ImageButton image = station.findViewById(R.id.ForecastTableImage);
        // Waits for the image to load before tapping it, because the tap is expected to start the
        // table activity.
        AppDriver.waitUntil("the table image", () -> image.getDrawable() != null);
        image.performClick();
        // Robolectric only records startActivity, so the recorded intent is launched by hand.
        ScrollingForecastTableViewActivity table = AppDriver.show(ScrollingForecastTableViewActivity.class, AppDriver.nextStartedActivity());
        LinearLayout holder = table.findViewById(R.id.ScrollingForecastTable);
        TextView header = table.findViewById(R.id.HeaderViewText);
        // The table view and the header text both arrive after loading, so the wait needs both.
        // The station's table first shows the regional model.
        AppDriver.waitUntil("the table", () -> holder.getChildCount() > 0 && header.getText().length() > 0);
        assertTrue(holder.getChildAt(0) instanceof ForecastTableView);
        assertTrue(header.getText().toString(), header.getText().toString().contains("Regional Model (North America)"));

        table.findViewById(R.id.btnRight2).performClick();
        // btnRight2 opens the popup, and its Model row opens a list dialog of the spot's models.
        quickAction(table.getString(R.string.Model));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView models = dialog.getListView();
        // -1 stays only when no entry is named Global Model. If the name appears twice, the loop
        // keeps the last index.
        int global = -1;
        for (int i = 0; i < models.getAdapter().getCount(); i++) {
            if ("Global Model".equals(models.getAdapter().getItem(i).toString())) global = i;
        }
        assertTrue(global >= 0);
        models.performItemClick(null, global, global);
        // The choice is saved as "1" under model_id_pref in the default shared preferences, and
        // the header then changes to the global model.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(table).getString("model_id_pref", ""));
        AppDriver.waitUntil("the global model's table", () -> header.getText().toString().contains("Global Model"));

        // the parameters choice reloads the same table in the user's units
        View shown = holder.getChildAt(0);
        List<String> cells = AppDriver.shownTexts(holder);
        table.findViewById(R.id.btnRight2).performClick();
        quickAction(table.getString(R.string.Parameters));
        // Picks the first parameters entry. The equal texts below show that this choice leaves
        // every cell unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AppDriver.waitUntil("the reloaded table", () -> holder.getChildCount() > 0 && holder.getChildAt(0) != shown);
        assertEquals(cells, AppDriver.shownTexts(holder));
    }

    @Test
    public void tableCellsComeFromTheModelData() {
        List<ModelDataObject> data = new ArrayList<>();
        // Each inner array is wind speed, gust and temperature for one column.
        double[][] rows = {{12.4, 17.6, 14.0}, {20.5, 28.2, 18.0}};
        for (double[] r : rows) {
            ModelDataObject m = new ModelDataObject();
            m.setModel_name("Global Model");
            m.setModel_run_time_local("2026-12-17 09:00:00-0800");
            m.setWind_speed(r[0]);
            m.setWind_gust(r[1]);
            m.setTemperature(r[2]);
            m.setPrecip_type("");
            // a dry hour (empty precipitation type) under heavy cloud
            m.setCloud_cover(r[0] > 20 ? 80 : -1);
            // Every remaining field is set to -1. The text count below shows that these fields add
            // no cells.
            m.setTotal_precip(-1);
            m.setPressure(-1);
            m.setWave_dir(-1);
            m.setWave_height(-1);
            m.setWave_period(-1);
            data.add(m);
        }
        ForecastTableView view = new ForecastTableView(ApplicationProvider.getApplicationContext(), new ArrayList<>(data));
        List<String> texts = AppDriver.shownTexts(view);
        // per column: hour, wind, gust, temperature (rounded), hour again at the foot
        assertEquals(texts.toString(), 2 * 5, texts.size());
        // Rounding half up: 12.4 becomes 12, 17.6 becomes 18 and 14.0 becomes 14. In the next
        // column, 20.5 becomes 21.
        assertEquals(List.of("12", "18", "14"), texts.subList(1, 4));
        assertEquals(List.of("21", "28", "18"), texts.subList(6, 9));
        assertEquals(texts.get(0), texts.get(4));
        // the dry, overcast hour shows the overcast sky, not the sunny one
        List<Integer> skies = new ArrayList<>();
        collectImages(view, skies);
        // Only the second column has 80 cloud cover, so cloud4 must come from that dry hour.
        assertTrue(skies.toString(), skies.contains(R.drawable.cloud4));
    }

    /**
     * Adds the created-from resource id of each ImageView that has a drawable, then recurses into
     * each child of a ViewGroup.
     */
    private static void collectImages(View v, List<Integer> resIds) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
            resIds.add(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectImages(((ViewGroup) v).getChildAt(i), resIds);
    }
}
