/*
 * Shows a pageable, pull-to-refresh list of spots chosen in one of three modes: the device
 * location, a search term, or explicit coordinates. onCreateView resolves the mode, term and
 * coordinates from saved state or the fragment arguments, mirrors them into default
 * SharedPreferences, builds a WindListPresenter, and binds a SpotAdapter over the presenter's
 * items. The presenter then drives the screen through the WindListView callbacks implemented here
 * (initList, notifyDataSetChanged, setRefreshing, the request and setter methods). onResume starts
 * a 30-second self-reposting auto-refresh on a Handler, which onPause, onStop and onDestroy clear.
 * A local sign-in broadcast rebuilds the presenter and adapter, and signed-out users trigger a
 * testimonial fetch cached in preferences at most once per day.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.PreferenceUtils;
import com.calvarix.android.R;
import com.calvarix.android.SearchDialogFragment;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.Testimonial;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.mvp.windlist.AutoLoadScrollListener;
import com.calvarix.android.mvp.windlist.LatLon;
import com.calvarix.android.mvp.windlist.LocationRequestListener;
import com.calvarix.android.mvp.windlist.WindListPresenter;
import com.calvarix.android.mvp.windlist.WindListView;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WindListView so the presenter can call back into the UI; requestPermission and
 * actionBarHolder come from PermissionRequestFragment.
 */
public class WindListFragment extends PermissionRequestFragment implements WindListView {

    /**
     * The MODE, LAT, LON and SEARCH_TERM keys are used alike in the arguments bundle, the saved
     * instance state and default SharedPreferences, so renaming one changes all three stores.
     */
    public static final String MODE = "wind_list_mode";
    public static final int MODE_USE_LOCATION = 0;
    public static final int MODE_SEARCH_TERM = 1;
    public static final int MODE_LAT_LON = 2;
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String SEARCH_TERM = "searchTerm";

    private ListView spotList;
    private SpotAdapter windListAdapter;
    private ArrayList<Testimonial> testimonialList;
    /**
     * An empty term means no term; in search mode it triggers the fallback to the term saved in
     * preferences.
     */
    private String searchTerm = "";
    private double lat = 0;
    private double lon = 0;
    private int mode = MODE_USE_LOCATION;
    private TextView locationHeader;
    private TextView topRankedHeader;
    private TextView topRankedHeaderScroll;
    private LinearLayout originalLayout;
    private LinearLayout scrollLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WindListPresenter presenter;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * fragment; the auto-refresh Runnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * 1000 * 30 = 30,000 ms, so auto-refresh fires every 30 seconds while resumed.
     */
    private int delay = 1000 * 30;

    /**
     * Each factory stores its mode in the arguments bundle, which onCreateView requires when there
     * is no saved state.
     */
    public static WindListFragment newSearchTermInstance(String searchTerm) {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_SEARCH_TERM);
        args.putString(SEARCH_TERM, searchTerm);

        WindListFragment windListFragment = new WindListFragment();
        windListFragment.setArguments(args);
        return windListFragment;
    }

    public static WindListFragment newUseLocationInstance() {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_USE_LOCATION);

        WindListFragment windListFragment = new WindListFragment();
        windListFragment.setArguments(args);
        return windListFragment;
    }

    public static WindListFragment newUseLatLonInstance(double lat, double lon) {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_LAT_LON);
        args.putDouble(LAT, lat);
        args.putDouble(LON, lon);

        WindListFragment windListFragment = new WindListFragment();
        windListFragment.setArguments(args);
        return windListFragment;
    }

    /**
     * Saved state takes precedence over arguments; in both, a stored search term overrides lat/lon
     * mode, and the resolved values are written to preferences before the presenter is built from
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered on every view creation and unregistered in onDestroyView, so registrations
        // stay paired per view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateSignInStatus, new IntentFilter("WF_LOGIN_SUCCESS"));

        View view = inflater.inflate(R.layout.fragment_wind_list, container, false);

        spotList = (ListView) view.findViewById(R.id.wind_list);
        spotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                presenter.onItemClick(position);
            }
        });

        Bundle bundle = getArguments();
        // Stays true throughout this method, so a signed-out presenter and the initial header text
        // both use the original top-ranked wording.
        Boolean showOriginalTopRankedHeader = true;
        String headerTitle = "";

        // Both branches below apply the same rules; only the source differs (savedInstanceState
        // here, arguments in the else branch).
        if(savedInstanceState != null) {
            mode = savedInstanceState.getInt(MODE, MODE_USE_LOCATION);
            if(mode == MODE_SEARCH_TERM) {
                searchTerm = savedInstanceState.getString(SEARCH_TERM, "");

                //fall back to the last saved search term
                if(searchTerm.equals("")) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    searchTerm = settings.getString(SEARCH_TERM, "");
                }

                // Search mode stores the term and zeroes both coordinates, so preferences describe
                // a single active mode.
                if (isAdded() && getContext() != null) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, searchTerm).apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, 0).apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, 0).apply();
                }
            }else if(mode == MODE_LAT_LON) {
                //a saved search term takes precedence over the coordinates
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
                searchTerm = settings.getString(SEARCH_TERM, "");
                // For example, if preferences still hold "maui" from an earlier search, a lat/lon
                // instance switches to search mode for "maui" and ignores its coordinates.
                if(!searchTerm.equals("")) {
                    mode = MODE_SEARCH_TERM;

                    if (isAdded() && getContext() != null) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, searchTerm).apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, 0).apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, 0).apply();
                    }
                }else {
                    // Only reached when no term is saved; the stored term is cleared so the next
                    // restore stays in lat/lon mode.
                    lat = savedInstanceState.getDouble(LAT, 0);
                    lon = savedInstanceState.getDouble(LON, 0);

                    if (isAdded() && getContext() != null) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, "").apply();
                        // Coordinates are stored as float, keeping about seven significant digits,
                        // e.g. 37.7749295 is stored as roughly 37.77493.
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, (float) lat).apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, (float) lon).apply();
                    }
                }
            }else {
                // Any unrecognised mode value is coerced to location mode; lat and lon are still
                // their field values, 0 on a fresh instance.
                mode = MODE_USE_LOCATION;
                if (isAdded() && getContext() != null) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, "").apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, (float) lat).apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, (float) lon).apply();
                }
            }
        }else {
            // Requires setArguments to have been called; each of the three factories does so.
            mode = bundle.getInt(MODE, MODE_USE_LOCATION);

            if(mode == MODE_SEARCH_TERM) {
                searchTerm = bundle.getString(SEARCH_TERM, "");

                //fall back to the last saved search term
                if(searchTerm.equals("")) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    searchTerm = settings.getString(SEARCH_TERM, "");
                }

                if (isAdded() && getContext() != null) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, searchTerm).apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, 0).apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, 0).apply();
                }
            }else if(mode == MODE_LAT_LON) {
                //a saved search term takes precedence over the coordinates
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
                searchTerm = settings.getString(SEARCH_TERM, "");
                if(!searchTerm.equals("")) {
                    mode = MODE_SEARCH_TERM;

                    if (isAdded() && getContext() != null) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, searchTerm).apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, 0).apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, 0).apply();
                    }
                }else {
                    lat = bundle.getDouble(LAT, 0);
                    lon = bundle.getDouble(LON, 0);

                    if (isAdded() && getContext() != null) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, "").apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, (float) lat).apply();
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, (float) lon).apply();
                    }
                }
            }else {
                mode = MODE_USE_LOCATION;
                if (isAdded() && getContext() != null) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(SEARCH_TERM, "").apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LAT, (float) lat).apply();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat(LON, (float) lon).apply();
                }
            }
        }

        if (isAdded() && getContext() != null) {
            // Written after resolution, so a lat/lon request redirected to search stores
            // MODE_SEARCH_TERM.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt(MODE, mode).apply();
        }

        testimonialList = new ArrayList<>();

        //signed-out users also get the testimonials
        if(!RequestManager.getInstance(getActivity()).isSignedIn()) {
            // Signed-out users get the presenter with the original-header flag; signed-in users
            // get false below.
            presenter = new WindListPresenter(this, mode, showOriginalTopRankedHeader);

            // If it's been > 24hours since the last time we refreshed the testimonial data
            // re-pull the data
            long lastUpdated = PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("testimonialsLastUpdated", 0);
            Date today = new Date();
            long currentDateTimeInMs = today.getTime();

            // 1000 * 60 * 60 * 24 = 86,400,000 ms; lastUpdated 0 means never fetched, so the first
            // launch always fetches.
            if(lastUpdated == 0 || (currentDateTimeInMs - lastUpdated) >=  (1000 * 60 * 60 * 24)) {
                String urlEnding = "/wxengine/rest/common/getTestimonials";
                UrlBuilder urlBuilder = new UrlBuilder(requireContext(), urlEnding);
                TestimonialsTask testimonialsTask = new TestimonialsTask(requireContext());
                // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind
                // other AsyncTasks on the serial executor.
                testimonialsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
            }
        }else {
            presenter = new WindListPresenter(this, mode, false);
        }

        //flag short screens for the presenter
        if (isAdded() && getActivity() != null) {
            // heightPixels is raw pixels, not dp; a 1920-pixel-tall screen counts as small, a
            // 2400-pixel one does not.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            if (height < 2000) {
                presenter.smallDevice = true;
            }
        }

        // The term and coordinates must be set before init(), and the adapter is built from
        // getItems() only after init().
        presenter.setSearchTerm(searchTerm);
        presenter.setLat(lat);
        presenter.setLon(lon);
        presenter.init();

        windListAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, presenter.getItems());

        originalLayout = (LinearLayout) view.findViewById(R.id.original_layout);
        scrollLayout = (LinearLayout) view.findViewById(R.id.scroll_layout);
        topRankedHeaderScroll = (TextView) view.findViewById(R.id.top_ranked_header_scroll);

        // The scroll layout stays hidden until onScrolledItem sees the list scrolled past the
        // second header.
        originalLayout.setVisibility(View.VISIBLE);
        scrollLayout.setVisibility(View.GONE);

        locationHeader = (TextView) view.findViewById(R.id.location_header);
        topRankedHeader = (TextView) view.findViewById(R.id.top_ranked_header);

        if(mode == MODE_USE_LOCATION || mode == MODE_LAT_LON) {
            locationHeader.setVisibility(View.GONE);
        }else if(mode == MODE_SEARCH_TERM) {
            // Reassigns the field, so saved state and later search requests use the capitalised
            // form, e.g. "new york" becomes "New York".
            searchTerm = capitalizeEach(searchTerm);
            locationHeader.setVisibility(View.VISIBLE);
            headerTitle = getSearchTermTitleString(searchTerm);
        }

        locationHeader.setText(headerTitle);
        topRankedHeader.setText(getTopRankedStationsString(showOriginalTopRankedHeader));

        spotList.setAdapter(windListAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Pull-to-refresh drops cached ad views and then reuses the same presenter entry point as
        // the first load.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                clearAdViews();
                presenter.onCreateView();
            }
        });

        // The first load starts only after the adapter is attached, so callbacks into
        // notifyDataSetChanged find a bound list.
        presenter.onCreateView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the logo in the shared action bar; onPause hides it again.
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);

        if (isAdded() && getContext() != null) {
            UserMessagingPlatform.getConsentInformation(getContext());
            // The presenter resumes only while attached, since it may call back into views that
            // need a context.
            presenter.onResume();
        }

        //logging
        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("List", requireContext());
            AnalyticsHelper.getInstance().logScreenEvent("List", "List", null, null, getContext());
        }

        // The Runnable reposts itself after each run, first firing 30 s after resume; when the
        // view or activity is gone it skips the refresh but still reposts, so only
        // removeCallbacksAndMessages ends the chain.
        handler.postDelayed(new Runnable() {
            public void run() {
                if(getView() != null && getActivity() != null) {
                    presenter.autoRefresh();
                }
                handler.postDelayed(this, delay);
            }
        }, delay);
    }

    /**
     * These four values are what onCreateView reads back first on recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(SEARCH_TERM, searchTerm);
        outState.putInt(MODE, mode);
        outState.putDouble(LAT, lat);
        outState.putDouble(LON, lon);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached through presenter.onItemClick; the position indexes the adapter, and upgrade cells
     * are logged under a fixed label instead of "name-spotId".
     */
    @Override public void loadSpotDetail(int position) {
        if(!isAdded()) { return; }

        Spot spot = (Spot) windListAdapter.getItem(position);
        //logging
        if(spot.isUpgradeAvailable()) {
            AnalyticsHelper.getInstance().logSpotEvent("List_Spot_Clicked", "Upgrade Cell", getContext());
        }else {
            AnalyticsHelper.getInstance().logSpotEvent("List_Spot_Clicked", String.format("%s-%s", spot.getName(), spot.getSpotId()), getContext());
        }

        Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
        intent.putExtra("key_spot_bundle", spot);
        intent.putExtra("KEY_PAGE", 0);
        // Started from the activity, so request code 555 returns to the activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 555);
    }

    /**
     * Opens a fixed help page with ACTION_VIEW, leaving the choice of handler to the system.
     */
    @Override public void showAddStationQueryWebPage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://help.braravio.com/hc/en-us/articles/207913328?mobile_site=true"));
        startActivity(i);
    }

    /**
     * When permission is granted but the provider has no location, the listener receives null and
     * must handle it.
     */
    @Override public void getCurrentLocation(final LocationRequestListener listener) {
        requestPermission(new PermissionResultListener() {
            @Override public void onPermissionDenied() {
                listener.onLocationDenied();
            }

            @Override public void onPermissionAllowed() {
                Location location = LocationRequest.getProvidersLocation(getActivity());
                if(location == null) {
                    listener.onLocationAllowed(null);
                }else {
                    LatLon latLon = new LatLon(location.getLatitude(), location.getLongitude());
                    listener.onLocationAllowed(latLon);
                }
            }
        }, "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Skipped when detached, because PreferenceUtils needs the activity as context.
     */
    @Override public void saveLatLonPreference(double lat, double lon) {
        if(getActivity() != null) {
            PreferenceUtils.saveLatLonPreference(getActivity(), lat, lon, 8);
        }
    }

    /**
     * Ads are hidden only when the user may toggle ads and the show_ads preference is not "1"; for
     * example canToggleAds "true" with show_ads "0" returns false, and every other combination
     * returns true.
     */
    @Override public boolean shouldShowAds() {
        if(getActivity() != null) {
            try {
                boolean canToggleAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true");
                boolean toggle = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1");
                return !(canToggleAds && !toggle);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        return true;
    }

    @Override public int getItemType(int currPosition) {
        return windListAdapter.getItemViewType(currPosition);
    }

    /**
     * Clears the adapter and installs a new scroll listener, replacing any earlier one, with the
     * threshold, page and offset the presenter supplies.
     */
    @Override public void initList(final int visibleThreshold, int startingPage, int startingOffset) {
        if(!isAdded()) { return; }

        windListAdapter.clear();

        AutoLoadScrollListener autoLoadScrollListener = new AutoLoadScrollListener(new AutoLoadScrollListener.OnLoadMoreListener() {
            @Override public void onLoadMore(int page) {
                Log.d("WindListFragment", "Loading page: " + page);
                // The page number is only logged; presenter.loadMore receives 1 on every call.
                presenter.loadMore(1);
            }

            @Override public void onScrolledItem(int position) {
                // Past the second header the pinned header switches to the scroll layout with the
                // wider-radius wording (105 km or 65 mi); above it the original layout returns
                // with the 33 km or 20 mi wording.
                if(spotList.getFirstVisiblePosition() >= (presenter.secondHeaderPosition + 1)) {
                    topRankedHeaderScroll.setText(getTopRankedStationsString(false));
                    originalLayout.setVisibility(View.GONE);
                    scrollLayout.setVisibility(View.VISIBLE);
                }else {
                    topRankedHeader.setText(getTopRankedStationsString(true));
                    if(mode == MODE_USE_LOCATION || mode == MODE_LAT_LON) {
                        locationHeader.setVisibility(View.GONE);
                    }else {
                        locationHeader.setVisibility(View.VISIBLE);
                    }
                    originalLayout.setVisibility(View.VISIBLE);
                    scrollLayout.setVisibility(View.GONE);
                }
            }

            @Override public void onRefreshPage(int pageToRefresh) {
                presenter.refreshPage(pageToRefresh);
            }
        }, visibleThreshold, startingPage, startingOffset);

        spotList.setOnScrollListener(autoLoadScrollListener);
    }

    /**
     * Posts to the UI thread via runOnUiThread, so callers on any thread can use it.
     */
    @Override public void notifyDataSetChanged() {
        if(!isAdded()) { return; }

        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                windListAdapter.notifyDataSetChanged();

                //hide the top ranked header when the second header sits at the top of the list
                if(presenter.secondHeaderPosition <= 1) {
                    topRankedHeader.setVisibility(View.GONE);
                }else {
                    topRankedHeader.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override public void clearAdViews() {
        windListAdapter.clearAdViews();
    }

    /**
     * Dropping cached ad views before notifying makes the adapter rebuild its ad cells.
     */
    @Override public void refreshAds() {
        windListAdapter.clearAdViews();
        notifyDataSetChanged();
    }

    /**
     * The title comes from getLatLonTitleString, whose text doesn't depend on the coordinates
     * passed in.
     */
    @Override public void setLocationHeader(double lat, double lon) {
        locationHeader.setText(getLatLonTitleString(lat, lon));
    }

    /**
     * Leaves the search button as the only visible action-bar control and wires it to the search
     * dialog.
     */
    @Override public void initToolbar() {
        actionBarHolder.btnSearch.setVisibility(View.VISIBLE);
        actionBarHolder.btnReport.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.title.setVisibility(View.GONE);

        actionBarHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SearchDialogFragment searchDialogFragment = SearchDialogFragment.newInstance();
                searchDialogFragment.setOnDialogDismissedListener(new SearchDialogFragment.OnDialogDismissedListener() {
                    @Override public void onSearchClicked(String text) {
                        // An empty term only shows a toast; any other term replaces this fragment
                        // in R.id.root with a new search-mode instance.
                        if(text.isEmpty()) {
                            Toast.makeText(WindListFragment.this.getContext(), R.string.search_term_empty_message, Toast.LENGTH_SHORT).show();
                        }else {
                            //logging
                            if (isAdded() && getActivity() != null && getContext() != null) {
                                AnalyticsHelper.getInstance().logSearchEvent(text, "Search_Dialog", getContext());
                            }

                            if (getFragmentManager() != null) {
                                getFragmentManager().beginTransaction().replace(R.id.root, newSearchTermInstance(text)).commit();
                            }
                        }
                    }

                    @Override public void onLocationClicked() {
                        //logging
                        if (isAdded() && getActivity() != null && getContext() != null) {
                            // Logs the current fields at three decimals, e.g. lat 21.28 and lon
                            // -157.83 become "21.280,-157.830".
                            AnalyticsHelper.getInstance().logSearchEvent(String.format("%.3f,%.3f", lat, lon), "Search_Dialog", getContext());
                            if (getFragmentManager() != null) {
                                getFragmentManager().beginTransaction().replace(R.id.root, newUseLocationInstance()).commit();
                            }
                        }
                    }
                });
                searchDialogFragment.show(getFragmentManager(), null);
            }
        });
    }

    @Override public void onPause() {
        super.onPause();
        actionBarHolder.headerLogo.setVisibility(View.GONE);
        // Passing null removes every pending post, stopping the auto-refresh chain while the
        // fragment is not in the foreground.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns 0 when detached, since resources can't be read without an activity.
     */
    @Override public int blueHeaderColor() {
        if(!isAdded()) { return 0; }
        return getActivity().getResources().getColor(R.color.header_blue);
    }

    @Override public int yellowHeaderColor() {
        if(!isAdded()) { return 0; }
        return getActivity().getResources().getColor(R.color.spot_yellow);
    }

    @Override public String getLatLonTitleString(double lat, double lon) {
        if(!isAdded()) { return ""; }
        return getString(R.string.flavor) + " Report";
    }

    @Override public String getSearchTermTitleString(String swellSearchTerm) {
        if(!isAdded()) { return ""; }
        return getString(R.string.wind_list_search_term_header, getString(R.string.flavor), swellSearchTerm);
    }

    /**
     * For distance_unit "km" and true, this yields part_1 + " " + part_2 formatted with 33 and
     * "km"; any unit other than "km" uses the mile value and "miles".
     */
    @Override public String getTopRankedStationsString(Boolean showOriginalTopRanked) {
        if(!isAdded()) { return ""; }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String distUnit = sharedPreferences.getString("distance_unit", "km");
        int kmValue;
        int mileValue;
        if (!showOriginalTopRanked) {
            kmValue = 105;
            mileValue = 65;
        } else {
            kmValue = 33;
            mileValue = 20;
        }

        String middlePartString = "";
        if(distUnit.equals("km")) {
            middlePartString = getString(R.string.wind_list_top_stations_part_2, kmValue, "km");
        } else {
            middlePartString = getString(R.string.wind_list_top_stations_part_2, mileValue, "miles");
        }

        return getString(R.string.wind_list_top_stations_part_1) + " " + middlePartString;
    }

    @Override public void requestSpotsBySearch(String searchTerm, int offset, int limit, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // Sends the fragment's searchTerm field, which onCreateView may already have capitalised,
        // with the given offset and limit.
        RequestManager.getInstance(getActivity()).getSpotSetBySearch(this.searchTerm, offset, limit, 0, listener);
    }

    @Override public void requestSpotsByLocation(double lat, double lon, int offset, int limit, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // Coordinates go out as decimal strings via String.valueOf, e.g. 21.3 becomes "21.3".
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(String.valueOf(lat), String.valueOf(lon), offset, limit, 0, listener);
    }

    /**
     * Posted to the UI thread; when detached the call does nothing.
     */
    @Override public void setRefreshing(final boolean refreshing) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    /**
     * The presenter pushes its current values back through these setters so onSaveInstanceState
     * stores them.
     */
    @Override public void setLat(double lat) {
        this.lat = lat;
    }

    @Override public void setLon(double lon) {
        this.lon = lon;
    }

    @Override public void setTerm(String term) {
        this.searchTerm = term;
    }

    @Override public void setMode(int mode) {
        this.mode = mode;
    }

    @Override public void showLocationDeniedToast() {
        Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each run of ASCII letters gets an upper-case first letter and lower-case remainder, while
     * other characters stay put, e.g. "sAN-diego 2" becomes "San-Diego 2"; the replacement holds
     * only letters, so appendReplacement finds no "$" or "\" to interpret.
     */
    public String capitalizeEach(String word) {
        if(word.isEmpty()) {
            return "";
        }else {
            StringBuffer result = new StringBuffer();
            Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(word);
            while (matcher.find())
                matcher.appendReplacement(result, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
            matcher.appendTail(result);
            return result.toString();
        }
    }

    /**
     * Fetches the testimonial list in the background, replaces testimonialList with it, and caches
     * it as JSON together with the fetch time; onPostExecute does nothing.
     */
    private class TestimonialsTask extends Request {
        public TestimonialsTask(Context context) {
            super(context);
        }

        @Override protected JSONObject doInBackground(UrlBuilder... params) {
            JSONObject json = null;
            try {
                json = super.doInBackground(params);
                // A null response or a missing key ends in the catch blocks, leaving
                // testimonialsLastUpdated unchanged so the next view creation retries.
                JSONArray testimonials = json.getJSONArray("testimonials");
                // Cleared first so a repeated fetch replaces entries instead of appending
                // duplicates.
                testimonialList.clear();
                for(int i = 0; i < testimonials.length(); i++) {
                    JSONObject testimonialObject = testimonials.getJSONObject(i);

                    Testimonial testimonial =  new Testimonial();
                    testimonial.setDescr(testimonialObject.getString("descr"));
                    testimonial.setName(testimonialObject.getString("name"));
                    testimonialList.add(testimonial);
                }

                // An empty list is stored as "", yet the timestamp is still updated, so no refetch
                // happens for a day.
                String arrayList = convertObjectArrayToString(testimonialList);
                Date today = new Date();
                long currentDateTimeInMs = today.getTime();
                // requireContext throws if the fragment was detached before the task reached this
                // point; the generic catch absorbs it and nothing is saved.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("testimonialArrayList", arrayList);
                editor.putLong("testimonialsLastUpdated", currentDateTimeInMs);
                // commit writes synchronously, which runs here on the task's background thread.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override protected void onPostExecute(JSONObject json) {}
    }

    /**
     * Null and empty both map to "", otherwise a Gson JSON array of the testimonials.
     */
    private String convertObjectArrayToString (ArrayList < Testimonial > objectArray){
        if (objectArray == null || objectArray.isEmpty()) {
            return "";
        }

        Gson gson = new Gson();
        return gson.toJson(objectArray);
    }

    /**
     * Rebuilds the presenter with the header flag false, attaches a fresh adapter over its items
     * and reloads, reusing the mode, term and coordinates already held in the fields.
     */
    private void updateListView() {
        presenter = new WindListPresenter(this, mode, false);
        presenter.setSearchTerm(searchTerm);
        presenter.setLat(lat);
        presenter.setLon(lon);

        presenter.init();

        windListAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, presenter.getItems());

        spotList.setAdapter(windListAdapter);

        presenter.onCreateView();
    }

    /**
     * Detached callers get "mi", while attached ones default to "km" when no preference is set.
     */
    @Override
    public String getDistancePreference() {
        if (isAdded() && getActivity() != null) {
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("distance_unit", "km");
        } else {
            return "mi";
        }
    }

    /**
     * Reacts to the "WF_LOGIN_SUCCESS" local broadcast registered in onCreateView; it rebuilds
     * only while attached, because the rebuild needs the activity and list view.
     */
    private BroadcastReceiver updateSignInStatus = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                updateListView();
            }
        }
    };

    @Override public void onStop() {
        super.onStop();
        // Repeats the removal from onPause; removing from an empty queue has no effect.
        handler.removeCallbacksAndMessages(null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override public void onDestroyView() {
        // Unregisters before super so the receiver registered in onCreateView can't fire once the
        // view is torn down.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateSignInStatus);
        super.onDestroyView();
    }

    @Override public boolean canShowAds() {
        return true;
    }
}
