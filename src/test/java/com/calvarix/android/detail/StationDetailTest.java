package com.calvarix.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.activity.GraphLegendActivity;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.data.AutoUpdateDetailService;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Station detail as the map's info window opens it: current wind, graph and table images, its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

    static Intent stationIntent(int spotId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), StationDetailActivity.class);
        intent.putExtra("_id", spotId);
        intent.putExtra("station_mode", 1);
        intent.setFlags(0x00020000);
        return intent;
    }

    @Test
    public void stationShowsCurrentWindAndForecastImagesAndOpensItsScreens() {
        AppDriver.backend();
        AppDriver.startApp();
        ActivityController<StationDetailActivity> controller =
                Robolectric.buildActivity(StationDetailActivity.class, stationIntent(1003)).setup();
        StationDetailActivity station = controller.get();
        TextView wind = station.findViewById(R.id.DetailWindText);
        ImageButton graph = station.findViewById(R.id.ForecastGraphImage);
        ImageButton table = station.findViewById(R.id.ForecastTableImage);
        AppDriver.waitUntil("station images", () -> graph.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) graph.getDrawable()).getBitmap() != null
                && table.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) table.getDrawable()).getBitmap() != null);
        assertTrue(wind.getText().toString(), wind.getText().toString().contains("(290\u00b0)"));

        Application app = ApplicationProvider.getApplicationContext();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AutoUpdateDetailService.class.getName(), service.getComponent().getClassName());

        table.performClick();
        Intent forecast = AppDriver.nextStartedActivity();
        assertEquals(ScrollingForecastTableViewActivity.class.getName(), forecast.getComponent().getClassName());
        assertEquals(1003, forecast.getIntExtra("_id", 0));
        station.findViewById(R.id.NearbyTidesButton).performClick();
        Intent tides = AppDriver.nextStartedActivity();
        assertEquals(TideListActivity.class.getName(), tides.getComponent().getClassName());
        assertEquals(37.592, tides.getDoubleExtra("spotLat", 0), 1e-6);

        // leaving the screen stops its refresh timer
        controller.pause().stop();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(AutoUpdateDetailService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
    }
}
