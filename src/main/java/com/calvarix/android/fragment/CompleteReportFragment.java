/*
 * Shows a complete spot report in the inherited web view, loading it either from coordinates or
 * from a spot that RequestManager looks up by id, with query parameters read from shared
 * preferences. When a page finishes loading, a script reads the text of five report sections and
 * tells the hosting SpotDetailActivity which tabs to show. getTabYPositions then measures where
 * each tab's section starts and stores the offsets in divYPositions, and the scroll listener uses
 * them to highlight the matching tab. Touches stay blocked from onViewCreated until every
 * measurement has arrived. refreshTab scrolls to a section and remembers it, so that a
 * broadcast-triggered reload returns to the same place.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.R;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.GraphModelIdPreferences;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CompleteReportFragment extends SimpleWebViewFragment {

    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SPOT_ID = "spot_id";
    private static final String KEY_ADVISORY_ID = "advisory_id";

    /**
     * Values stored under KEY_TYPE, which decide whether onCreateView reads coordinates or a spot
     * id from the arguments.
     */
    private static final int TYPE_COORDS = 0;
    private static final int TYPE_SPOT_ID = 1;

    private int type;
    private double lat, lon;
    private int spotId;
    /**
     * Starts empty so both getUrl variants leave out the advisory parameters unless the arguments
     * supply an id.
     */
    private String advisoryId = "";

    private SpotForecastIdPreferences preferences;
    private GraphModelIdPreferences graphModelIdPreferences;

    /**
     * Id of the section last chosen in refreshTab; onPageFinished scrolls back to it after a
     * reload, and an empty value means no scroll.
     */
    private String currentTab;

    /**
     * Results of the section-text check in onPageFinished, passed together to
     * SpotDetailActivity.setTabLayout.
     */
    Boolean showTides = true;
    Boolean showPro = true;
    Boolean showNWS = true;
    Boolean showArchives = true;
    Boolean showStats = true;

    /**
     * Set true by the first position callback that parses, even before all tabs have been
     * measured.
     */
    public Boolean webviewIsLoaded = false;
    /**
     * Counts the entries in divYPositions and starts at 1 for the seeded 0. Once it reaches
     * options.size(), every tab has a position.
     */
    int yPosCounter = 1;
    /**
     * Scroll offsets in device pixels where each tab's section begins, kept in ascending order.
     * Entry 0 is always 0 for the first tab.
     */
    ArrayList<Integer> divYPositions = new ArrayList<>();

    /**
     * Arguments go into a Bundle so they survive fragment recreation. onCreateView reads them back
     * and requires that one of these factories was used.
     */
    public static CompleteReportFragment newInstance(int spot) {
        CompleteReportFragment f = new CompleteReportFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_SPOT_ID);
        args.putInt(KEY_SPOT_ID, spot);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the spot-id factory, but also passes an advisory id, which getUrl(Spot) adds as
     * product 10 and as an advisory_id parameter.
     */
    public static CompleteReportFragment newInstance(int spot, String advisoryId) {
        CompleteReportFragment f = new CompleteReportFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_SPOT_ID);
        args.putInt(KEY_SPOT_ID, spot);
        args.putString(KEY_ADVISORY_ID, advisoryId);
        f.setArguments(args);
        return f;
    }

    /**
     * Coordinate form, which loads the report directly without looking up a spot first.
     */
    public static CompleteReportFragment newInstance(double lat, double lon) {
        CompleteReportFragment f = new CompleteReportFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_COORDS);
        args.putDouble(KEY_LAT, lat);
        args.putDouble(KEY_LON, lon);
        f.setArguments(args);
        return f;
    }

    public static CompleteReportFragment newInstance(double lat, double lon, String advisory) {
        CompleteReportFragment f = new CompleteReportFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, TYPE_COORDS);
        args.putDouble(KEY_LAT, lat);
        args.putDouble(KEY_LON, lon);
        args.putString(KEY_ADVISORY_ID, advisory);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        preferences = new SpotForecastIdPreferences(getContext());
        graphModelIdPreferences = new GraphModelIdPreferences(getContext());

        // Reads the arguments before super inflates the view, because onViewCreated picks the load
        // path from type. Neither branch runs if type holds an unknown value.
        type = getArguments().getInt(KEY_TYPE);
        if (type == TYPE_COORDS) {
            lat = getArguments().getDouble(KEY_LAT);
            lon = getArguments().getDouble(KEY_LON);
        } else if (type == TYPE_SPOT_ID) {
            spotId = getArguments().getInt(KEY_SPOT_ID);
        }

        // Only replaces the empty default when the key is present, so the factories without an
        // advisory id keep advisoryId empty.
        if (getArguments().containsKey(KEY_ADVISORY_ID)) {
            advisoryId = getArguments().getString(KEY_ADVISORY_ID);
        }

        return super.onCreateView(inflater, container, savedState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes any existing client before the load starts. The client that reacts to page loads
        // is installed further down.
        webView.setWebViewClient(null);
        webviewIsLoaded = false;
        if (type == TYPE_COORDS) {
            loadWithCoords(lat, lon);
        } else if (type == TYPE_SPOT_ID) {
            loadWithSpotId(spotId);
        }


        // Block touches until the tab positions have been measured
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        webView.scrollTo(0, 0);
        // An empty tab makes the first onPageFinished skip the scroll-into-view step.
        currentTab = "";
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {


                // Restores the section the user last picked, so a reload from refreshReceiver does
                // not leave the report at the top.
                if (currentTab != null) {
                    if (!currentTab.equals("")) {
                        String jsonString = String.format("javascript:(function(){document.getElementById('%s').scrollIntoView(true)})()", currentTab);
                        view.loadUrl(jsonString);
                    }
                }

                // Joins the inner HTML of the five section elements into one string, so a single
                // callback can test all of them for their marker text.
                String script = "(function() { " +
                        "var element = document.getElementById('tides'); " +
                        "var element1 = document.getElementById('pro-forecast'); " +
                        "var element2 = document.getElementById('marine-forecast');" +
                        "var element3 = document.getElementById('wind-archives');" +
                        "var element4 = document.getElementById('wind-stats');" +

                        "return element.innerHTML + ' ' + element1.innerHTML + ' ' + element2.innerHTML + ' ' + element3.innerHTML + ' ' + element4.innerHTML;" +

                        "})()";

                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The result arrives as a JSON-encoded string and is only searched for
                        // substrings. For example, text containing "Professional" but not "All
                        // Time" sets showPro to true and showStats to false.
                        if (s.contains("Current Spot") || s.contains("Tide Spot")){
                            showTides = true;
                        }else{
                            showTides = false;
                        }
                        if (s.contains("Professional")){
                            showPro = true;
                        }else{
                            showPro = false;
                        }
                        // The marine tab needs both the heading text and the absence of the
                        // empty-state message "no marine forecasts".
                        if (s.contains("Marine Forecast") && !s.contains("no marine forecasts")){
                            showNWS = true;
                        }else{
                            showNWS = false;
                        }
                        if (s.contains("All Time")){
                            showStats = true;
                        }else{
                            showStats = false;
                        }
                        if (s.contains("Total observation count")){
                            showArchives = true;
                        }else{
                            showArchives = false;
                        }
                        // The callback can arrive after the fragment has detached, so the host is
                        // only used while attached. The cast requires a SpotDetailActivity host.
                        if(isAdded() && getActivity() != null){
                            SpotDetailActivity spotDetailActivity = (SpotDetailActivity) requireActivity();
                            spotDetailActivity.setTabLayout(showTides, showPro, showNWS, showArchives, showStats);
                        }
                    }
                });
            }
        });

        // View.setOnScrollChangeListener exists only from API 23, so on older devices scrolling
        // does not change the selected tab.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Maps scrollY to a tab index. Near the bottom it selects the last tab, at 0
                    // it selects -1, and otherwise it selects the band i where divYPositions[i] <=
                    // scrollY < divYPositions[i+1]. For example, with [0, 800, 1600] and scrollY
                    // 1000, it selects tab 1.
                    int count = 0;
                    if(getContext() != null){
                        count = divYPositions.size();
                        // getContentHeight is in CSS pixels, so it is scaled by display density to
                        // compare with scrollY, which is in device pixels.
                        float contentHeight = webView.getContentHeight() * getResources().getDisplayMetrics().density;
                        // Treats the last 50 pixels before the real end as the bottom, so the last
                        // tab is selected even when its section is too short to reach its own
                        // offset.
                        float bottomBoundary = contentHeight - webView.getHeight() - 50; // adding a little buffer to fully account to select last tab
                        if (Math.floor(bottomBoundary) <= webView.getScrollY()) {
                            ((SpotDetailActivity) requireActivity()).selectNewTab(count - 1);
                        } else if (scrollY == 0) {
                            ((SpotDetailActivity) requireActivity()).selectNewTab(-1);
                        } else {
                            // Shortcut for the first band. For example, with [0, 800, 1600], a
                            // scrollY of 300 is below 800 and selects tab 0.
                            if (scrollY > 0 && count >= 2  && scrollY < divYPositions.get(1)) {
                                ((SpotDetailActivity) requireActivity()).selectNewTab(0);
                            } else {
                                for (int i = 0; i < count; i++) {
                                    if (i < count - 1) {
                                        if (scrollY >= divYPositions.get(i)) {
                                            if (scrollY < divYPositions.get(i + 1)) {
                                                ((SpotDetailActivity) requireActivity()).selectNewTab(i);
                                                break;
                                            }
                                        }
                                    } else {
                                        // The last section has no upper bound, so any offset at or
                                        // past its start selects it.
                                        if (scrollY >= divYPositions.get(i)) {
                                            ((SpotDetailActivity) requireActivity()).selectNewTab(i);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            });
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listens for the detail screen's refresh broadcast while attached. onDetach unregisters
        // the same receiver instance.
        if(getContext() != null){
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                    new IntentFilter("SPOT_DETAIL_REFRESH_PAGE"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(getContext() != null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * Scrolls to the top and reloads the page in place. onPageFinished then scrolls back to
     * currentTab if one is set.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null) {
                webView.scrollTo(0, 0);
                webView.loadUrl("javascript:window.location.reload( true )");
            }
        }
    };

    private void loadWithCoords(double lat, double lon) {
        webView.loadUrl(getUrl(lat, lon));
    }

    /**
     * Resets the offsets and then asks the page for the top of each section named in the host's
     * options, skipping index 0, which is fixed at 0. getBoundingClientRect().top is measured from
     * the visible area, so the values are document offsets only while the page is scrolled to the
     * top. Each reply arrives asynchronously, which is why completion is counted with yPosCounter
     * rather than detected when the loop ends.
     */
    public void getTabYPositions() {

        divYPositions.clear();
        divYPositions.add(0);
        yPosCounter = 1;
        if(isAdded() && getActivity() != null){
            if(((SpotDetailActivity) getActivity()).options != null){
                for (int i = 1; i < ((SpotDetailActivity) getActivity()).options.size(); i++) {
                    String div = ((SpotDetailActivity) getActivity()).options.get(i);

                    String script = "(function() { " +
                            "var element = document.getElementById(\"" + div + "\"); " +
                            "var doc = document.getElementById(element.id).getBoundingClientRect(); " +

                            "return doc.top;" +

                            "})()";

                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            if(getActivity() != null) {
                                try {
                                    // Scales the CSS-pixel value by density so it can be compared
                                    // directly with scrollY in the scroll listener.
                                    int yPos = (int) (Float.parseFloat(s) * requireActivity().getResources().getDisplayMetrics().density);
                                    divYPositions.add(yPos);
                                    // Sorts after every insert so the scroll lookup can rely on
                                    // ascending order, whatever order the replies arrive in.
                                    Collections.sort(divYPositions);
                                    yPosCounter++;
                                    // For example, with four options the counter goes from 1 to 4
                                    // after three replies. Only then are touches allowed and the
                                    // spinner hidden.
                                    if (isAdded() && getActivity() != null && yPosCounter >= ((SpotDetailActivity) getActivity()).options.size()){
                                        webView.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                                return false;
                                            }
                                        });
                                        ((SpotDetailActivity) requireActivity()).hideSpinner();
                                        webviewIsLoaded = true;
                                    }else{
                                        webviewIsLoaded = true;
                                    }
                                } catch (NumberFormatException e) {
                                    // A reply that cannot be parsed is logged and not counted, so
                                    // yPosCounter falls short and the touch unblock waits on
                                    // further replies.
                                    Log.d("error ", "parsing div bounding box " + e.getLocalizedMessage());
                                }
                            }

                        }
                    });


                }
            }

        }



    }

    /**
     * Records the section so a later reload returns to it. An empty id means the top of the page.
     */
    public void refreshTab(String div) {

        String jsonString;
        currentTab = div;
        if (!div.equals("")) {
            jsonString = String.format("javascript:(function(){document.getElementById('%s').scrollIntoView(true)})()", div);
            webView.loadUrl(jsonString);
        } else {
            webView.scrollTo(0, 0);
        }
    }

    /**
     * The spot lookup is asynchronous, and its result is switched to the UI thread before touching
     * the web view. Only the first returned spot is used. An empty result or a failure loads
     * nothing.
     */
    private void loadWithSpotId(int spotId) {

        RequestManager requestManager = RequestManager.getInstance(getContext());
        requestManager.requestSpotById(spotId, new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(final List<Spot> spots) {
                if(isAdded() && getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (spots != null && !spots.isEmpty()) {
                                // Checked again on the UI thread, because the fragment may have
                                // detached between the post and the run.
                                if (webView != null && isAdded() && getContext() != null) {
                                    webView.loadUrl(getUrl(spots.get(0)));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onSpotMarkerLoaded(Spot spot) {

            }

            @Override
            public void onInfoLoaded(double[] arr) {

            }

            @Override
            public void onSpotLoadFailed() {

            }
        });
    }

    /**
     * Builds the coordinate report URL. The base comes from the webview_url string resource
     * formatted with the cb id, followed by lat/lon, cb, enabled tooltips, advisory parameters,
     * the nearcast toggle and the common parameters from UrlBuilder.
     */
    private String getUrl(double lat, double lon) {
        String cbId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("complete_report_cb_id", "fallback");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());

        String tooltips = settings.getString("complete_report_tooltips", "");

        String url = getString(R.string.webview_url,  cbId) + "?lat=" + lat + "&lon=" + lon;
        url = url + "&cb=" + cbId;

        // The preference holds a JSON object of tooltip keys to "true"/"false". For example,
        // {"a":"true","b":"false","c":"true"} yields "a,c,", and the trailing comma is cut to give
        // &user_tips=a,c. The key order follows HashMap iteration.
        if (!tooltips.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> tooltipsMap = new Gson().fromJson(tooltips, type);
            String buildStr = "";
            for(String key : tooltipsMap.keySet()){
                if(tooltipsMap.get(key).equals("true")){
                    buildStr += String.format("%s,", key);
                }
            }

            if (buildStr.length() > 0) {
                url = url + "&user_tips=" + buildStr.substring(0, buildStr.length() -1) ;
            }
        }
//      checking if advisory_id is not empty. if so, add it to the url string
        if (!advisoryId.isEmpty()){
            // With no product list in coordinate mode, the advisory product id 10 is sent directly
            // as spot_products.
            url = url + "&advisory_id=" + advisoryId + "&spot_products=10";
        }
        // An unset preference counts as on here, while getUrl(Spot) treats an unset value as off.
        String use_nc = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1"); // Defaults to on(1)
        if (use_nc.equals("1")) {
            url = url + "&nc_wind_toggle=true";
        } else {
            url = url + "&nc_wind_toggle=false";
        }

        url += UrlBuilder.getCommonUrlParams(getContext());

        return url;
    }

    /**
     * Builds the spot report URL from the spot's id, position, upgrade flag and product ids, plus
     * the saved forecast and graph model choices for that spot and the shared preferences.
     */
    private String getUrl(Spot spot) {
        String upgradeAvailable = spot.isUpgradeAvailable() ? "true" : "false";
        String productIds = TextUtils.join(",", spot.getProductIds());
//      checking if advisory_id is not empty. if so, add the advisory product id (10)
        if (!advisoryId.isEmpty()){
            // Adds the advisory product id 10 to the spot's own products. For example, [3, 7]
            // becomes "3,7,10".
            productIds = productIds + "," + "10";
        }
        String cbId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("complete_report_cb_id", "fallback");
        // Either saved model value may be null, which leaves its parameter out of the URL.
        Integer fxModelId = preferences.getModelId(spot.getSpotId());
        String graphModelIds = graphModelIdPreferences.getGraphModelIds(spot.getSpotId());
        Log.d("CompleteReportFragment", "Last used graph models: " + graphModelIds);

        String primaryActivity = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish");
        String tooltips = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("complete_report_tooltips", "");

        // The primary activity is lowercased with Locale.ROOT so the result does not depend on the
        // device language. For example, "Fish" becomes "fish".
        String url = getString(R.string.webview_url, cbId) + "?id=" + spot.getSpotId() + "&lat=" + spot.getLatitude() + "&lon=" + spot.getLongitude() + "&upgrade_available=" + upgradeAvailable + "&pa=" + primaryActivity.toLowerCase(Locale.ROOT);

        if (!productIds.isEmpty()) {
            url = url + "&spot_products=" + productIds;
        }

        url = url + "&cb=" + cbId;

        if (fxModelId != null) {
            url = url + "&fx_model_id=" + fxModelId;
        }

        if (graphModelIds != null) {
            url = url + "&graph_model_ids=" + graphModelIds;
        }

        if (!tooltips.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> tooltipsMap = new Gson().fromJson(tooltips, type);
            String buildStr = "";
            for(String key : tooltipsMap.keySet()){
                if(tooltipsMap.get(key).equals("true")){
                    buildStr += String.format("%s,", key);
                }
            }

            if (buildStr.length() > 0) {
                url = url + "&user_tips=" + buildStr.substring(0, buildStr.length() -1) ;
            }
        }
//      checking if advisory_id is not empty. if so, add it to the url string
        if (!advisoryId.isEmpty()){
            // Only the id is added here, because product 10 was already appended to productIds
            // above.
            url = url + "&advisory_id=" + advisoryId;
        }

        String use_nc = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "");
        if (use_nc.equals("1")) {
            url = url + "&nc_wind_toggle=true";
        } else {
            url = url + "&nc_wind_toggle=false";
        }

        url += UrlBuilder.getCommonUrlParams(getContext());

        return url;
    }
}
