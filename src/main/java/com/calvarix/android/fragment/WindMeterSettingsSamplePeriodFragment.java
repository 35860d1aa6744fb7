/*
 * Picker page for the maximum sample period. It binds a SettingsAdapter to the
 * MAXIMUM_SAMPLE_PERIOD key and lists eight choices from 3 to 60. Each choice pairs a localized
 * label with the bare number string the summary page matches.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class WindMeterSettingsSamplePeriodFragment extends SettingFragment {

    public WindMeterSettingsSamplePeriodFragment() {
        super(R.string.maximum_sample_period);
    }

    @Override
    protected void initializeAdapter() {
        // The default passed here is the literal "30", one of the listed codes, not
        // WindMeterSettingsFragment.DEFAULT_SAMPLE_PERIOD ("30s").
        adapter = new SettingsAdapter(getActivity(),
                WindMeterSettingsFragment.MAXIMUM_SAMPLE_PERIOD,
                "30", this);
    }

    @Override
    protected void fillAdapter() {
        adapter.setNotifyOnChange(false);
        // Item codes must stay identical to the strings tested in WindMeterSettingsFragment.
        // Otherwise a stored choice shows the summary's fallback label.
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s3),
                "3"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s5),
                "5"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s10),
                "10"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s15),
                "15"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s20),
                "20"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s30),
                "30"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s45),
                "45"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s60),
                "60"));
        adapter.notifyDataSetChanged();
    }

}
