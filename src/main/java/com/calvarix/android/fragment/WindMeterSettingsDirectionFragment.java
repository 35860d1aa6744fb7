/*
 * Settings screen that chooses how the wind meter shows direction, "text" or "degrees", stored
 * under "wind_meter_direction_display" with "text" as the default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class WindMeterSettingsDirectionFragment extends SettingFragment {

    public WindMeterSettingsDirectionFragment() {
        super(R.string.direction_display);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "wind_meter_direction_display", "text", this);
    }

    @Override
    protected void fillAdapter() {
        // Notifications stay off while both rows are added, then one refresh follows.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.direction_text), "text"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.direction_degrees), "degrees"));
        adapter.notifyDataSetChanged();
    }
}
