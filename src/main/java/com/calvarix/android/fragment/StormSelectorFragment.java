/*
 * Shows the storm-selection web page in the WebView inherited from SimpleWebViewFragment. Once the
 * view exists, it hides most toolbar controls and loads a URL built from a stored storm-center id,
 * ad settings, member levels and common parameters. While resumed, it shows the header logo, logs
 * a screen view and listens for a CURRENT_STORM_ID local broadcast. That broadcast opens
 * StormTrackerFragment for the given storm id through the host StartActivity. onPause hides the
 * logo and unregisters the receiver.
 */
package com.calvarix.android.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.request.RequestManager;

public class StormSelectorFragment extends SimpleWebViewFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The base onCreateView returns the WebView it creates; this guard skips setup if the
        // fragment is not added or there is no WebView.
        if (!isAdded() || webView == null) {
            return;
        }

        initToolbar();
        webView.loadUrl(getUrl());

        // Replaces the client set in SimpleWebViewFragment.onCreateView. Both overrides only call
        // super, and shouldOverrideUrlLoading keeps WebViewClient's default, which also loads
        // links inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webview, request, error);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        hideLogo();

        // Pairs with the registration in onResume, so only a resumed fragment opens storm
        // trackers.
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(goToStormTrack);
    }

    @Override
    public void onResume() {
        super.onResume();

        showLogo();

        if (isAdded() && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(goToStormTrack, new IntentFilter("CURRENT_STORM_ID"));

            AnalyticsHelper.getInstance().logScreenView("Storm_Selection", getContext());
            AnalyticsHelper.getInstance().logScreenEvent("Storm_Selection", "Storm_Selection", null, null, getContext());
        }
    }

    private String getUrl() {
        // The id is filled into the storm_center_url string resource and is also appended as the
        // cb parameter; "fallback" is used when no id is stored.
        String cbId = preferences.getString("storm_center_cb_id", "fallback");

        String url = getString(R.string.storm_center_url, cbId);

        // Two steps decide show_ads. Can-toggle "true" first gives "False", and anything else
        // gives "True". The second step keeps "True" unless the stored show_ads is "0". So only a
        // user who can toggle and has show_ads "0" gets False; a missing preference reads "null"
        // and gives True.
        String showAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds();
        if (showAds.equalsIgnoreCase("true")) {
            showAds = "False";
        } else showAds = "True";

        if (showAds.equalsIgnoreCase("True") || !PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0"))
            showAds = "True";
        else
            showAds = "False";

        // Stays empty when WFHelper has no user or no non-trial level name, and the parameter is
        // then sent with an empty value.
        String nonTrialLevelStr = "";
        if (getContext() != null &&
                WFHelper.getInstance().getUser(getContext()) != null &&
                WFHelper.getInstance().getUser(getContext()).getNonTrialMemberLevelName() != null) {
            nonTrialLevelStr = WFHelper.getInstance().getUser(requireContext()).getNonTrialMemberLevelName();
        }

        // Produces storm_center_url?show_ads=True&non_trial_member_level=...&memberLevel=...
        // followed by the common parameters and then &cb=<id>; user is the base-class field set in
        // onCreateView.
        url += "?show_ads=" + showAds + "&" +
                "non_trial_member_level=" + nonTrialLevelStr +
                "&memberLevel=" + user.getMemberLevel()
                + UrlBuilder.getCommonUrlParams(getContext());


        if (cbId != null) {
            url += "&cb=" + cbId;
        }

        Log.d("live wind", url);
        return url;
    }

    private void initToolbar() {
        // actionBarHolder is inherited; of the controls listed, only the left text button stays
        // visible.
        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.title.setVisibility(View.GONE);

    }

    /**
     * Called from onResume and undone by hideLogo in onPause, so the logo shows only while this
     * fragment is resumed.
     */
    private void showLogo() {
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
    }

    private void hideLogo() {
        actionBarHolder.headerLogo.setVisibility(View.GONE);
    }

    private BroadcastReceiver goToStormTrack = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the storm_id extra from the broadcast. The host must be a StartActivity or the
            // cast throws, and a null activity after detach skips adding the fragment.
            StormTrackerFragment fragment = StormTrackerFragment.newInstance(intent.getStringExtra("storm_id"));
            IFragmentLoader activity = ((StartActivity) getActivity());
            if (activity != null) {
                activity.addFragment(fragment);
            }
        }
    };

    @Override
    public boolean shouldInflateToolbar() {
        return true;
    }


}
