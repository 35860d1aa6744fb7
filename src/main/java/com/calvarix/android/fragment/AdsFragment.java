/*
 * Ad frequency setting screen: a SettingFragment list bound to the show_ads preference, with 1 for
 * more ads and 0 for fewer. When a choice is clicked, the user's permission from RequestManager
 * decides whether to simply return or to show an upgrade dialog. That dialog resets show_ads to 1.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.request.RequestManager;

public class AdsFragment extends SettingFragment {

    /**
     * Kept so onDestroyView can dismiss it.
     */
    private AlertDialog mDialog;

    public AdsFragment() {
        super(R.string.ShowAds);
    }

    @Override
    protected void initializeAdapter() {
        // Preference key show_ads, with default 1.
        adapter = new SettingsAdapter(getActivity(), "show_ads", "1", this);
    }

    @Override
    protected void fillAdapter() {
        // Change notifications are paused while both items are added, then refreshed once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(this.getString(R.string.more_ads), "1"));
        adapter.add(new SettingsAdapter.SettingItem(this.getString(R.string.fewer_ads), "0"));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSettingClicked(){
        Log.d("CalvaRix", "AD SETTING CHANGED");

        // Check to output values from RM
        try {
            // Logging only; any failure here is printed and does not stop the check below.
            Log.d("Ads", RequestManager.getInstance(getActivity()).getUser().getShowAdsToggle());
            Log.d("Ads", RequestManager.getInstance(getActivity()).getUser().getDefaultAdsToggleState());
            Log.d("Ads", RequestManager.getInstance(getActivity()).getUser().getCanToggleAds());
        }catch (Exception e){
            e.printStackTrace();
        }

        // Check if it's allowed to change ad settings, else show dialog
        try{
            // Only the string false, in any case, blocks the change. Any exception while reading
            // the value also shows the dialog, so an error refuses the change.
            if(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("false")){
                showUpgradeDialog();
            } else {
                getActivity().onBackPressed();
            }
        }catch (Exception e){
            showUpgradeDialog();
        }
    }

    private void showUpgradeDialog(){
        Log.d("CalvaRix", "NOT ALLOWED TO CHANGE AD SETTINGS");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.reduced_ads_upgrade_message)
                .setCancelable(false)
                .setPositiveButton(R.string.UpgradeMembership, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        getActivity().startActivity(new Intent(getActivity(), SignUpActivity.class));
                        getActivity().onBackPressed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        getActivity().onBackPressed();
                    }
                });
        mDialog = builder.create();
        mDialog.show();
        // Runs right after show, before the user answers, so show_ads is forced back to 1
        // whichever button is pressed; commit writes synchronously.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("show_ads", "1");
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed together with the view so the dialog does not outlive the fragment's screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
