/*
 * Shows a sectioned list of operational forecasts fetched from the server, with an ad strip below
 * it. onCreateView builds a request URL that spans the whole globe and adds the last known device
 * position as a centre when one is found, then starts GetDailyBriefingsTask. The task fills the
 * shared dailyBriefingsItems list off the main thread. Its onPostExecute splits that list into
 * "daily" and other items, shows each group as a section of a GroupedAlertsListAdapter, and hides
 * the spinner. Tapping a row opens DailyBriefingsDetailViewActivity with that item's id and name.
 * onResume calls refreshAds, which runs at most once per 20 seconds, decides from the user flag
 * and the show_ads preference whether to show the ad layout, and loads an HTML ad sized for the
 * current orientation into the WebView.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.ump.UserMessagingPlatform;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.DailyBriefingsAdapter;
import com.calvarix.android.DailyBriefingsItem;
import com.calvarix.android.GroupedAlertsListAdapter;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LocationListener callbacks only log, and onPause removes this listener from the location
 * manager.
 */
public class DailyBriefingsListViewFragment extends BaseFragment implements LocationListener {

    /**
     * Set to null when background loading starts and rebuilt on the main thread in onPostExecute.
     */
    private GroupedAlertsListAdapter adapter;
    /**
     * Shared between threads: the background task clears and refills it, while onPostExecute and
     * the row click handler read it on the main thread.
     */
    private ArrayList<DailyBriefingsItem> dailyBriefingsItems;
    private ListView listView;

    /**
     * Seconds since the epoch of the last ad refresh; it starts at 0, so the first refreshAds call
     * always goes through.
     */
    public long refreshAdTimeStamp;

    private AdManagerAdView mBannerView;
    /**
     * WebView that receives the HTML ad markup built in loadPartnerAds.
     */
    private WebView mAdsView;
    /**
     * Container that holds one ad view at a time; each load empties it before adding a view.
     */
    LinearLayout layout;

    private RelativeLayout mProgress;

    private View view;

    private LocationManager mlocManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.briefings, container, false);

        // This screen only lists forecasts, so the search bar and location button are hidden and
        // the title is shown instead.
        actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);

        actionBarHolder.title.setText(getString(R.string.briefings_title));
        actionBarHolder.title.setVisibility(View.VISIBLE);

        mProgress = (RelativeLayout) view.findViewById(R.id.DailyBriefingsSpinningWheel);
        mProgress.setVisibility(View.VISIBLE);
        // The spinner stays above the list until onPostExecute hides it.
        mProgress.bringToFront();

        // Created before the task starts, because doInBackground clears it and does not create it.
        dailyBriefingsItems = new ArrayList<>();

        listView = (ListView) view.findViewById(R.id.DailyBriefingsList);

        //
        // When a cell row is clicked
        //
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (Util.isNetworkConnected(getActivity())) {
                    Intent intent = new Intent(getActivity(), DailyBriefingsDetailViewActivity.class);
                    // Adapter positions follow the daily-first section order rather than the order
                    // of dailyBriefingsItems, so the clicked object is looked up with indexOf
                    // (equals) and its id and name are read from the list entry.
                    intent.putExtra("forecastID", dailyBriefingsItems.get(dailyBriefingsItems.indexOf(parent.getItemAtPosition(position))).getId());
                    intent.putExtra("forecastName", dailyBriefingsItems.get(dailyBriefingsItems.indexOf(parent.getItemAtPosition(position))).getName());
                    startActivity(intent);
                } else {
                    // Without a connection, only a short toast appears and no screen is opened.
                    Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //
        // Create the location manager and try to
        // get the last location
        //
        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Any failure during the lookup, such as a missing provider or permission, leaves location
        // null, and the request then goes out without a centre.
        Location location = null;
        try {
            String provider = mlocManager.getBestProvider(new Criteria(), true);
            location = mlocManager.getLastKnownLocation(provider);
        } catch (Exception e) {
            // Nothing to do...
        }

        mAdsView = (WebView) view.findViewById(R.id.PartnerAds);

        // The bounding box is the full range from -90 to 90 latitude and -180 to 180 longitude, so
        // no region is filtered out. The type "all" asks for both daily and extended forecasts.
        UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/forecast/getAvailableOperationalForecasts");
        urlBuilder.addParameter("max_lat", 90);
        urlBuilder.addParameter("min_lat", -90);
        urlBuilder.addParameter("max_lon", 180);
        urlBuilder.addParameter("min_lon", -180);
        if (location != null) {
            urlBuilder.addParameter("center_lat", String.valueOf(location.getLatitude()));
            urlBuilder.addParameter("center_lon", String.valueOf(location.getLongitude()));
        }
        urlBuilder.addParameter("type", "all");
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        new GetDailyBriefingsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);

        //
        // Initialize ad status
        //
        mBannerView = (AdManagerAdView) view.findViewById(R.id.Advertisement);
        layout = (LinearLayout) view.findViewById(R.id.linearLayout);

        try {
            // adStatus is false when getCanToggleAds equals "true" (case ignored) and true
            // otherwise. Any exception, for example when there is no user, is swallowed by the
            // empty catch.
            Boolean adStatus = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true") ? false : true;

            if (!adStatus) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String prefs_show_ads = prefs.getString("show_ads", "null");
                prefs_show_ads.equalsIgnoreCase("0");
            }
        } catch (Exception ex) { }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshAds();
        // requireContext throws when the fragment is detached, so analytics is logged only while
        // it is attached.
        if (isAdded() && getContext() != null) {
            // Log page view
            AnalyticsHelper.getInstance().logScreenView("Pro_Forecast_Region_Selector", requireContext());
            AnalyticsHelper.getInstance().logScreenEvent("Pro_Forecast_Region_Selector", "Pro_Forecast_Region_Selector", null, null, getContext());
        }
    }

    public String getPageViewIdentifier() {
        return "/calvarix/opforecast/list";
    }

    /**
     * Any exception is caught here, so an ad failure never reaches refreshAds or onResume.
     */
    private void requestBanner() {
        try {
            if (isAdded()) {
                UserMessagingPlatform.getConsentInformation(getContext());
                // When Util.isPortrait is false, the tall 85x320 unit is requested. Otherwise the
                // 320x45 strip is requested.
                if (Util.isPortrait(getActivity()) == false) {
                    Log.d("CalvaRix", "Landscape");
                    loadPartnerAds(true);
                } else {
                    Log.d("LoadingCalvaRix", "Portrait");
                    loadPartnerAds(false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each call creates a new AdManagerAdView, which replaces the one found in the layout, and
     * swaps it into the container.
     */
    private void loadAdManager(Boolean isSkyBox) {
        if (isAdded()) {
            // Configure the Ad Manager banner view
            mBannerView = new AdManagerAdView(getActivity());
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(getActivity(), false));
            if (isSkyBox) {
                // dp values are converted to pixels; at a density of 2.0 the 85 by 320 dp unit
                // becomes 170 by 640 px.
                int px_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
                int px_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(px_width, px_height);

                mBannerView.setLayoutParams(layoutParams2);
                mBannerView.setAdSizes(new AdSize(85, 320));
            } else {
                mBannerView.setAdSizes(new AdSize(320, 45));
            }

            // Build the ad request
            AdRequest.Builder builder = new AdRequest.Builder();

            // Remove any extraneous views from the containing layout
            layout.removeAllViews();
            layout.addView(mBannerView);

            // Request the banner ad from the Ad Server
            mBannerView.loadAd(builder.build());
        }
    }

    /**
     * Enables JavaScript and a CalvaRixChromeClient on the WebView, builds the ad HTML through
     * Util.adManagerString, and loads it into the container.
     */
    private void loadPartnerAds(Boolean isSkyBox) {
        final int WEBVIEW_BACKGROUND_COLOR = R.color.ListViewCellBackgroundColor;

        mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        mAdsView.getSettings().setJavaScriptEnabled(true);

        Integer width = 320;
        Integer height = 45;
        // Util.bannerAdPa receives true for the 320x45 strip and false for the 85x320 unit.
        String unit = Util.bannerAdPa(requireContext(), !isSkyBox);
        if (isSkyBox == true) {
            width = 85;
            height = 320;
        }
        // Masking removes the alpha byte: a colour of 0xFFF2F2F2 becomes 0xF2F2F2 and is formatted
        // as "#f2f2f2".
        int backgroundColor = ContextCompat.getColor(requireContext(), WEBVIEW_BACKGROUND_COLOR) & 0xFFFFFF;
        String backgroundHexColor = String.format("#%06x", backgroundColor);
        String ad = Util.adManagerString(unit, width, height, backgroundHexColor);
        // remove the previous adview first
        layout.removeAllViews();
        layout.addView(mAdsView);
        // Loading with a base URL gives the ad HTML an origin that its relative references resolve
        // against.
        mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), ad, "text/html", "UTF-8", null);
    }

    // Refresh all ads if more than 20 seconds have elapsed since last refresh
    public void refreshAds() {
        try {
            // abs also treats a stored time ahead of the clock as elapsed time. For example, a
            // last refresh at 1000 s and a current time of 1015 s give a diff of 15, which is 20
            // or less, so the method returns.
            long diff = Math.abs(refreshAdTimeStamp - System.currentTimeMillis()/1000);
            if (diff <= 20) {
                return;
            }
            Log.d("CalvaRix", "refreshAds");
            // Update refresh timestamp
            refreshAdTimeStamp = System.currentTimeMillis()/1000;
            // Test for disabled ads
            String showFlag = "";
            try {
                // showFlag becomes "false" only when getCanToggleAds is "true"; the show_ads
                // preference then decides. If the lookup throws, ads are shown.
                Boolean adStatus = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true") ? false : true;
                if (adStatus == false) {
                    showFlag = "false";
                } else {
                    showFlag = "true";
                }

                Log.d("Show Ads", showFlag);
            } catch (Exception e) {
                e.printStackTrace();
                showFlag = "true";
            }

            Log.d("Show Ads", showFlag);

            if (showFlag.equalsIgnoreCase("true")) {
                Log.d("Show Ads", "true - 1");
                layout.setVisibility(View.VISIBLE);
                // Request new banner
                requestBanner();
            } else {
                // Update the ad status
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String prefs_show_ads = prefs.getString("show_ads", "null");
                // Only the value "0" hides ads. A missing key returns "null", which shows them.
                if (prefs_show_ads.equalsIgnoreCase("0") == true) {
                    Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null"));

                    // Remove ads
                    Log.d("Show Ads", "Remove Ads!");

                    layout.setVisibility(View.GONE);
                } else {
                    Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null"));
                    // Show ads
                    Log.d("Show Ads", "Show Ads!");

                    layout.setVisibility(View.VISIBLE);
                    // Request new banner
                    requestBanner();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The outer catch falls back to showing ads, but only if onCreateView has already
            // assigned the layout.
            if (layout != null) {
                Log.d("Show Ads", "error getting show_ads parameter");
                layout.setVisibility(View.VISIBLE);
                requestBanner();
                Log.d("Show Ads", "true - 2");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CalvaRix", "onPause");
        if (mlocManager != null) {
            mlocManager.removeUpdates(this);
        }
    }

    public void onLocationChanged(Location location) {
        Log.d("CalvaRix", "locationChanged");
    }

    public void onProviderDisabled(String provider) {
        Log.d("CalvaRix", "providerDisabled");
    }

    public void onProviderEnabled(String provider) {
        Log.d("CalvaRix", "providerEnabled");
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("CalvaRix", "statusChanged");
    }

    /**
     * super.doInBackground performs the request and returns the parsed JSON response.
     */
    private class GetDailyBriefingsTask extends Request {

        public GetDailyBriefingsTask(Context context) {
            super(context);
        }

        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        protected JSONObject doInBackground(UrlBuilder... uris) {
            adapter = null;

            try {
                Log.d("DailyBriefingsTask", uris[0].getURI().toString());

                // Clearing before parsing keeps a repeated run from duplicating items.
                dailyBriefingsItems.clear();

                JSONObject result = super.doInBackground(uris);
                JSONArray forecasts = result.getJSONArray("forecasts");
                for(int i = 0; i < forecasts.length(); i++) {
                    JSONObject jb = forecasts.getJSONObject(i);
                    // Missing keys fall back to id 0, name "Unknown Forecast" and type "daily", so
                    // an entry with no type goes into the first section.
                    DailyBriefingsItem di = new DailyBriefingsItem(jb.optInt("forecast_id", 0), jb.optString("forecast_name", "Unknown Forecast"), jb.optString("type", "daily"));
                    dailyBriefingsItems.add(di);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // onPostExecute reads the shared list, not this return value, so null is returned.
            return null;
        }

        protected void onPostExecute(JSONObject result) {
            // If the fragment has been detached, the list and spinner are not touched.
            if (getActivity() != null) {
                adapter = new GroupedAlertsListAdapter(CalvaRixApplication.getInstance());
                try {
                    ArrayList<DailyBriefingsItem> dailyForecastItems = new ArrayList<DailyBriefingsItem>();
                    ArrayList<DailyBriefingsItem> extendedForecastItems = new ArrayList<DailyBriefingsItem>();
                    Iterator<DailyBriefingsItem> itr = dailyBriefingsItems.iterator();
                    while (itr.hasNext()) {
                        DailyBriefingsItem dbi = itr.next();
                        // The comparison is exact and case-sensitive; any other type goes into the
                        // extended section.
                        if (dbi.getType().equals("daily"))
                            dailyForecastItems.add(dbi);
                        else
                            extendedForecastItems.add(dbi);
                    }
                    DailyBriefingsAdapter dailyAdapter = new DailyBriefingsAdapter(CalvaRixApplication.getInstance(), R.layout.daily_briefing_list_item1, dailyForecastItems);
                    // Sections appear in the order they are added: daily first, then extended.
                    adapter.addSection("Professional Meteorologist Forecasts", dailyAdapter);
                    DailyBriefingsAdapter extendedAdapter = new DailyBriefingsAdapter(CalvaRixApplication.getInstance(), R.layout.daily_briefing_list_item1, extendedForecastItems);
                    adapter.addSection("Professional Meteorologist Forecasts - Extended", extendedAdapter);
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The spinner is hidden even when building the adapter failed.
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // Nothing to do...
                }
            }
        }
    }
}
