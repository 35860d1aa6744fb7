/*
 * Shows a web-based live wind map in the WebView inherited from the parent fragment, with a
 * toolbar whose only active control is a search button. The first page load is built from the
 * saved zoom, map position and member level. Searches reach the page by loading a javascript: URL
 * that calls LiveWind.doSearch, whether they come from the search dialog, from the device location
 * after a permission grant, or from the pending-search fields. A pending search runs once the page
 * commits or reports an error. The header logo is shown on resume and hidden on pause.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.R;
import com.calvarix.android.SearchDialogFragment;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.ViewUtils;

public class LiveWindFragment extends SimpleWebViewFragment {

    /**
     * Pending-search fields, meant to be set before the view is created: fromSearch marks one
     * search to run after the first page callback, and a non-empty searchText takes priority over
     * the coordinates.
     */
    public float searchLat;
    public float searchLong;
    public String searchText;
    public boolean fromSearch;


    private static final int REQUEST_CODE_PERMISSION = 10;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isAdded() && webView != null) {
            initToolbar();

            webView.loadUrl(getUrl());

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    // fromSearch is cleared first so later commits or errors do not repeat the
                    // search. searchText must be non-null whenever fromSearch is true, because
                    // equals is called on it.
                    if (fromSearch) {
                        fromSearch = false;
                        if (!searchText.equals("")) {
                            doSearch(searchText);
                            searchText = "";
                        } else doSearch(searchLat, searchLong);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Same handling as onPageCommitVisible, so a pending search is still sent when
                    // a resource fails to load.
                    if (fromSearch) {
                        fromSearch = false;
                        if (!searchText.equals("")) {
                            doSearch(searchText);
                            searchText = "";
                        } else doSearch(searchLat, searchLong);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideLogo();
    }

    @Override
    public void onResume() {
        super.onResume();

        showLogo();

        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Live_Wind", requireContext());
        }
    }

    @Override
    public boolean shouldInflateToolbar() {
        return true;
    }

    private String getUrl() {
        String cb = preferences.getString("live_wind_cb_id", "fallback");
        String liveWindUrl = getString(R.string.live_wind_url, cb);

        // Zoom is cast to int, so a saved 7.8 becomes 7, while lat and lon keep their float text.
        // Missing preferences give 0 for all three.
        String liveUrl = liveWindUrl
                + "index.html"
                + "?zoom=" + ((int)preferences.getFloat("last_zoom", 0))
                + "&lat=" + preferences.getFloat("last_lat", 0)
                + "&lon=" + preferences.getFloat("last_lon", 0)
                + "&memberLevel=" + user.getMemberLevel()
                + UrlBuilder.getCommonUrlParams(getContext());

        // The same cb value used in the base URL is also passed as a query parameter.
        if (cb != null) liveUrl = liveUrl + "&cb=" + cb;

        Log.d("live wind", liveUrl);
        return liveUrl;
    }

    private void initToolbar() {

        // Hides the toolbar controls this screen does not use, leaving the left text button and
        // the search button visible.
        actionBarHolder.btnMenu.setVisibility(View.GONE);

        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);

        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.title.setVisibility(View.GONE);

        actionBarHolder.btnSearch.setVisibility(View.VISIBLE);
        actionBarHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SearchDialogFragment dialogFragment = SearchDialogFragment.newInstance();
                dialogFragment.setOnDialogDismissedListener(new SearchDialogFragment.OnDialogDismissedListener() {
                    @Override
                    public void onSearchClicked(String searchTerm) {
                        // An empty term only shows a toast and sends nothing to the page.
                        if (searchTerm.isEmpty()) {
                            Toast.makeText(getContext(), R.string.search_term_empty_message, Toast.LENGTH_SHORT).show();
                        } else {
                            if (isAdded() && getActivity() != null && getContext() != null) {
                                AnalyticsHelper.getInstance().logSearchEvent(searchTerm, "Search_Dialog", requireContext());
                            }
                            doSearch(searchTerm);
                            ViewUtils.hideKeyboardFrom(v.getContext(), v);
                        }
                    }

                    @Override
                    public void onLocationClicked() {
                        // No search happens here. The location search runs later in
                        // onRequestPermissionsResult, matched by REQUEST_CODE_PERMISSION.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION);

                        ViewUtils.hideKeyboardFrom(v.getContext(), v);
                    }
                });
                dialogFragment.show(getFragmentManager(), null);
            }
        });
    }

    private void doSearch(String query) {
        if (isAdded() && webView != null) {
            // escape the term so it stays inside the JavaScript string literal
            String safeQuery = query == null ? null : query.replace("\\", "\\\\").replace("'", "\\'");
            String command = "javascript:LiveWind.doSearch('" + safeQuery + "')";
            System.out.println(command);
            webView.loadUrl(command);
        }
    }

    private void doSearch(float lat, float lon) {
        // Coordinates are sent as text through the same search path. For example, 51.5 and -0.12
        // become "51.5,-0.12".
        doSearch(lat + "," + lon);
    }

    private void showLogo() {
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
    }

    private void hideLogo() {
        actionBarHolder.headerLogo.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // An empty result array or a denied permission ends with no search. A null
                // location also ends with no search.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Location location = LocationRequest.getProvidersLocation(getActivity());
                    if (location != null) {
                        float lat = (float) location.getLatitude();
                        float lon = (float) location.getLongitude();
                        if (isAdded() && getActivity() != null && getContext() != null) {
                            // Only the analytics label is rounded to three decimals, for example
                            // 51.5074 becomes 51.507. The search itself uses the full float
                            // values.
                            AnalyticsHelper.getInstance().logSearchEvent(String.format("%.3f,%.3f", lat, lon), "Search_Dialog", getContext());
                        }
                        doSearch(lat, lon);
                    }
                }
                break;
        }
    }
}
