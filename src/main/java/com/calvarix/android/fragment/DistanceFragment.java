/*
 * Settings screen for the distance unit that offers kilometres ("km") and miles ("mi"). It builds
 * a SettingsAdapter with "distance_unit", "mi" and this fragment, and fillAdapter adds the two
 * choices.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class DistanceFragment extends SettingFragment {

    public DistanceFragment() {
        super(R.string.Distance);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(),
                "distance_unit",
                "mi", this);
    }

    @Override
    protected void fillAdapter() {
        // Change notifications are paused during the two adds, and the single notifyDataSetChanged
        // at the end redraws the list once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_distance_kilometers), "km"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_distance_miles), "mi"));
        adapter.notifyDataSetChanged();
    }
}
