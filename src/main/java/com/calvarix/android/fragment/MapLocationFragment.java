/*
 * Lists a yes item worth "1" and a no item worth "0" in a settings adapter tied to the
 * "map_location" key.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class MapLocationFragment extends SettingFragment {

    public MapLocationFragment() {
        super(R.string.MapLocation);
    }
    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "map_location", "1",this);
    }
    @Override
    protected void fillAdapter() {
        // Change notification is paused while both items are added, then sent once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.setting_yes), "1"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.setting_no), "0"));
        adapter.notifyDataSetChanged();
    }
}
