/*
 * Supplies the settings screen for the auto-refresh interval. It builds a SettingsAdapter keyed
 * "auto_refresh" and fills it with labelled choices whose values are the strings "5" to "60", with
 * "0" for the never choice.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class AutoRefreshFragment extends SettingFragment {

    public AutoRefreshFragment() {
        super(R.string.AutoRefresh);
    }

    @Override
	protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "auto_refresh",
            "15", this);
    }

	@Override
	protected void fillAdapter() {
        // Change notification is off while the five items are added, so one notifyDataSetChanged
        // call at the end refreshes the list once.
        adapter.setNotifyOnChange(false);

        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_5min), "5"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_15min), "15"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_30min), "30"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_60min), "60"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_never), "0"));
        adapter.notifyDataSetChanged();
    }
}
