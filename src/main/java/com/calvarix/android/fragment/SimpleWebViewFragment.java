/*
 * Hosts a WebView that runs JavaScript, has DOM storage enabled and keeps link taps inside itself;
 * it loads no page itself, so a subclass such as StormSelectorFragment chooses the URL. While
 * attached, it listens on the local broadcast bus for the WF_LOGIN_SUCCESS and WF_UPGRADE_REQ
 * actions, and both lead to the login dialog. That dialog reports back to
 * authentificationListener, whose loginSuccess reloads the page and starts alert sign-in with the
 * view model created in onCreate. Receivers are registered in onAttach and removed in onDetach.
 */
package com.calvarix.android.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvarix.android.DialogUtils;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

public class SimpleWebViewFragment extends BaseSpotPagerFragment {

    /**
     * Package-private so subclasses can load URLs into it and swap its client; it stays null until
     * onCreateView runs.
     */
    WebView webView;

    /**
     * Taken from RequestManager in onCreateView; StormSelectorFragment reads its member level when
     * it builds its URL.
     */
    User user;

    /**
     * Default shared preferences, assigned in onCreateView; subclasses read keys from it, so it is
     * null before the view is created.
     */
    SharedPreferences preferences;

    private AlertsViewModel alertsViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create is called straight on the factory, so this fragment builds its own
        // AlertsViewModel instead of taking one kept by a ViewModelStore.
        alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(AlertsViewModel.class);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The WebView is the whole view hierarchy, so the inflater and container are not used for
        // layout.
        webView = new WebView(getContext());
        webView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_DEFAULT lets the WebView use cached resources while their cache headers allow it.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        user = RequestManager.getInstance(getContext()).getUser();
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Loading the URL here and returning true keeps every link tap in this WebView instead of
        // handing it to another app; subclasses may replace this client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        });

        return webView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // signInReceiver listens for WF_LOGIN_SUCCESS, the same action
        // SlidingMenuFragment.loginSuccess broadcasts; the action strings must match the senders
        // exactly.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(signInReceiver, new IntentFilter("WF_LOGIN_SUCCESS"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(upgradeReceiver, new IntentFilter("WF_UPGRADE_REQ"));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach so the receivers, which refer to this fragment, stop firing once it
        // is detached.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(signInReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(upgradeReceiver);

    }

    /**
     * Handed to the login dialog by both receivers; only loginSuccess does anything, and the other
     * three callbacks are empty.
     */
    private IAuthentificationListener authentificationListener = new IAuthentificationListener() {
        @Override
        public void loginSuccess() {
            // Reloads only when the view exists and the fragment is still added, so the page is
            // fetched again after sign-in.
            if (webView != null && isAdded()) webView.reload();

            // The callback can arrive after detach, when getActivity returns null, so alert
            // sign-in is skipped then.
            if (getActivity() != null)
            AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);
        }

        @Override
        public void loginFailed() {

        }

        @Override
        public void logoutSuccess() {

        }

        @Override
        public void loadPreferencesData() {

        }
    };

    /**
     * Shows the login dialog each time WF_LOGIN_SUCCESS arrives, and the result goes to
     * authentificationListener.
     */
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.showLoginDialog(getActivity(), authentificationListener);
        }
    };

    private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The upgrade dialog's button dismisses it and then goes straight into the same login
            // dialog.
            DialogUtils.showUpgradeRequiredDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    DialogUtils.showLoginDialog(getActivity(), authentificationListener);
                }
            });
        }
    };


}
