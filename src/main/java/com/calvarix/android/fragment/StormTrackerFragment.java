/*
 * Shows a storm-tracking web page for one storm in the inherited web view and reloads it when
 * another storm is chosen. onViewCreated reads the storm id from the arguments and loads the
 * address built by getUrl. While the fragment is resumed, a local broadcast with action
 * CURRENT_STORM_ID replaces stormId and reloads the page the same way. onResume shows the header
 * logo, starts listening and logs analytics for the current id; onPause hides the logo and stops
 * listening.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braravio.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.request.RequestManager;

public class StormTrackerFragment extends SimpleWebViewFragment {
    /**
     * Current storm id, set from the arguments and overwritten by each broadcast; getUrl appends
     * it as storm_id, so a null id appears there as the text null.
     */
    public String stormId;
    private static final String KEY_STORM_ID = "storm_id";
    /**
     * Takes the storm_id extra from the broadcast and reloads for it; it is registered only
     * between onResume and onPause.
     */
    private BroadcastReceiver changeStormTrack = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stormId = intent.getStringExtra(KEY_STORM_ID);
            webView.loadUrl(getUrl());
        }
    };

    public static StormTrackerFragment newInstance(String stormId) {
        StormTrackerFragment stormTrackerFragment = new StormTrackerFragment();
        Bundle b = new Bundle();
        b.putString(KEY_STORM_ID, stormId);
        stormTrackerFragment.setArguments(b);
        return stormTrackerFragment;
    }

    @Override
    public boolean shouldInflateToolbar() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stops if the fragment is detached or the base class produced no web view, since the
        // steps below need both the arguments and webView.
        if (!isAdded()) {
            return;
        }

        if (webView == null) {
            return;
        }

        stormId = getArguments().getString(KEY_STORM_ID);
        initToolbar();
        webView.loadUrl(getUrl());
        // Both overrides only call the default WebViewClient behaviour, so page commits and load
        // errors get no extra handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLogo();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeStormTrack);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showLogo();
        // Registering here and unregistering in onPause keeps the receiver active only while
        // resumed; analytics uses the id as both screen name and event label, e.g. Storm_Id: abc.
        if (isAdded()) {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeStormTrack, new IntentFilter("CURRENT_STORM_ID"));
                AnalyticsHelper.getInstance().logScreenView(String.format("Storm_Id: %s", stormId), getContext());
                AnalyticsHelper.getInstance().logScreenEvent(String.format("Storm_Id: %s", stormId),
                        String.format("Storm_Id: %s", stormId), null, null, getContext());
            }
        }
    }

    /**
     * Base address comes from a string resource formatted with the storm_track_cb_id preference
     * (default fallback), followed by ad, member-level, common, cb, wind-toggle and storm id
     * parameters.
     */
    private String getUrl() {
        String cbId = preferences.getString("storm_track_cb_id", "fallback");
        String baseUrl = getString(R.string.storm_track_url, cbId);
        String showAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "False" : "True";
        // Gives True unless the previous step gave False and show_ads is 0; e.g. canToggleAds true
        // with show_ads 0 gives False, while a missing preference reads as the text null and gives
        // True.
        showAds = (showAds.equalsIgnoreCase("True") || !PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0")) ? "True" : "False";
        // Empty when there is no context, no user or no non-trial level name.
        String nonTrialMemberLevel = (getContext() != null
                && WFHelper.getInstance().getUser(getContext()) != null
                && WFHelper.getInstance().getUser(getContext()).getNonTrialMemberLevelName() != null)
                ? WFHelper.getInstance().getUser(requireContext()).getNonTrialMemberLevelName() : "";
        final String nearcastToggle = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1");
        String url = baseUrl + "?show_ads=" + showAds
                + "&non_trial_member_level=" + nonTrialMemberLevel
                + "&memberLevel=" + user.getMemberLevel();
        url += UrlBuilder.getCommonUrlParams(getContext());
        if (cbId != null) {
            url += "&cb=" + cbId;
        }
        // Any preference value other than 1 turns the wind toggle off; the default 1 turns it on.
        url += nearcastToggle.equals("1") ? "&nc_wind_toggle=true" : "&nc_wind_toggle=false";
        url += "&storm_id=" + stormId;

        Log.d("storm track", url);
        return url;
    }

    /**
     * Hides every toolbar control except the left text button.
     */
    private void initToolbar() {
        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.title.setVisibility(View.GONE);
    }

    private void showLogo() {
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
    }

    private void hideLogo() {
        actionBarHolder.headerLogo.setVisibility(View.GONE);
    }


}
