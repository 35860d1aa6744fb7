/*
 * Settings screen that lists three map types for the "map_type" preference, giving the adapter the
 * key and the satellite string.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class MapTypeFragment extends SettingFragment {

    public MapTypeFragment() {
        super(R.string.MapType);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(this.getActivity(), "map_type", this.getString(R.string.settings_map_type_satellite), this);
    }

    @Override
    protected void fillAdapter() {
        // Change notification stays off while the items are added, so the list is notified only
        // once, at the end.
        adapter.setNotifyOnChange(false);
        // Each item passes the same string for both of its constructor arguments.
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_map), getString(R.string.settings_map_type_map)));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_satellite), getString(R.string.settings_map_type_satellite)));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_terrain), getString(R.string.settings_map_type_terrain)));
        adapter.notifyDataSetChanged();
    }
}
