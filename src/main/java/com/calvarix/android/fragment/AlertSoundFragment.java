/*
 * Notification sound on/off setting: a SettingFragment list bound to push_sound_on (default 1),
 * with yes stored as 1 and no as 0.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class AlertSoundFragment extends SettingFragment {

    public AlertSoundFragment() {
        super(R.string.NotificationSoundOnOff);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "push_sound_on", "1", this);
    }

    @Override
    protected void fillAdapter() {
        // Items are added with notifications off and refreshed once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(this.getString(R.string.setting_yes), "1"));
        adapter.add(new SettingsAdapter.SettingItem(this.getString(R.string.setting_no), "0"));
        adapter.notifyDataSetChanged();
    }
}
