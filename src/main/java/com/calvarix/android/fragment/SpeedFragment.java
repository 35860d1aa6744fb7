/*
 * Settings screen for the wind speed unit: the adapter is bound to the preference key
 * "wind_speed_unit" with default "mph", and fillAdapter offers four choices whose stored values
 * are kph, kts, mps and mph, under the title R.string.Speed.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class SpeedFragment extends SettingFragment {
    public SpeedFragment() {
        super(R.string.Speed);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "wind_speed_unit", "mph", this);
    }

    @Override
    protected void fillAdapter() {
        // Turning off notify-on-change batches the four adds into the single notifyDataSetChanged
        // below.
        adapter.setNotifyOnChange(false);

        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_speed_kmh), "kph"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_speed_knots), "kts"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_speed_ms), "mps"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_speed_mph), "mph"));

        adapter.notifyDataSetChanged();
    }
}
