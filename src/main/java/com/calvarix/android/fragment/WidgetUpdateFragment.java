/*
 * Settings screen for the widget update interval. Each choice stores a minute count as a string,
 * from "15" up to "1440" (24 hrs), under "widget_update_interval".
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class WidgetUpdateFragment extends SettingFragment {

    public WidgetUpdateFragment() {
        super(R.string.WidgetUpdateInterval);
    }

    @Override
    protected void initializeAdapter() {
        // The default "60" matches the 1 hr entry, so that row is selected when nothing has been
        // saved.
        adapter = new SettingsAdapter(getActivity(), "widget_update_interval", "60", this);
    }

    @Override
    protected void fillAdapter() {
        // Change notifications are off during the seven adds, and notifyDataSetChanged refreshes
        // the list once at the end.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_15min), "15"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_30min), "30"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_1hr), "60"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_2hrs), "120"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_4hrs), "240"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_8hrs), "480"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_time_24hrs), "1440"));
        adapter.notifyDataSetChanged();
    }
}
