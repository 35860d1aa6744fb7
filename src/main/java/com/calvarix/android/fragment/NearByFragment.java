/*
 * Shows a pull-to-refresh list of spots found near the device location, near fixed coordinates, or
 * by a search term, and acts as the WindListView for a WindListPresenter. onCreateView takes the
 * mode and query from saved state or arguments, builds the presenter and the NearbyAdapter over
 * its items, and then starts the first load. After that the presenter drives the screen by calling
 * back here: it asks for the location behind a permission check, issues paged spot requests
 * through RequestManager, installs the auto-load scroll listener, and refreshes the list, the
 * spinner and the ads. The mode, term and coordinate fields are shared by the factory arguments,
 * the presenter's setters and onSaveInstanceState. Most callbacks return early, or return a
 * default, when the fragment is not attached.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.NearbyAdapter;
import com.calvarix.android.PreferenceUtils;
import com.calvarix.android.R;
import com.calvarix.android.SearchDialogFragment;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.mvp.windlist.AutoLoadScrollListener;
import com.calvarix.android.mvp.windlist.LatLon;
import com.calvarix.android.mvp.windlist.LocationRequestListener;
import com.calvarix.android.mvp.windlist.WindListPresenter;
import com.calvarix.android.mvp.windlist.WindListView;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

public class NearByFragment extends PermissionRequestFragment implements WindListView {
    /**
     * Argument and saved-state keys; MODE holds one of the MODE_* ints below.
     */
    public static final String SEARCH_TERM = "searchTerm";
    public static final String MODE = "wind_list_mode";
    /**
     * Chooses where spots come from: the device location, the search term, or the lat and lon
     * values.
     */
    public static final int MODE_USE_LOCATION = 0;
    public static final int MODE_SEARCH_TERM = 1;
    public static final int MODE_LAT_LON = 2;
    public static final String LAT = "lat";
    public static final String LON = "lon";


    private NearbyAdapter nearbyAdapter;
    private ListView nearByList;

    private SwipeRefreshLayout swipeRefreshLayout;
    private WindListPresenter presenter;

    /**
     * These defaults apply until onCreateView copies in the arguments or saved state; the
     * presenter can later change them through setLat, setLon, setTerm and setMode.
     */
    private String searchTerm = "";
    private double lat = 0.0;
    private double lon = 0.0;

    private int mode = MODE_USE_LOCATION;

    private TextView locationHeader;

    /**
     * Each factory stores the mode plus only the values that mode needs; the other fields then
     * fall back to their defaults when read.
     */
    public static NearByFragment newSearchTermInstance(String searchTerm) {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_SEARCH_TERM);
        args.putString(SEARCH_TERM, searchTerm);
        NearByFragment windListFragment = new NearByFragment();
        windListFragment.setArguments(args);
        return windListFragment;
    }

    public static NearByFragment newUseLocationInstance() {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_USE_LOCATION);
        NearByFragment windListFragment = new NearByFragment();
        windListFragment.setArguments(args);
        return windListFragment;
    }

    public static NearByFragment newUseLatLonInstance(double lat, double lon) {
        Bundle args = new Bundle();
        args.putInt(MODE, MODE_LAT_LON);
        args.putDouble(LAT, lat);
        args.putDouble(LON, lon);
        NearByFragment windListFragment = new NearByFragment();
        windListFragment.setArguments(args);
        return windListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_nearby_list, container, false);

        nearByList = v.findViewById(R.id.nearby_list);
        nearByList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows without their own click listener (the add-station row) reach the presenter
                // here; spot rows call it through NearByItemListener.
                presenter.onItemClick(i);
            }
        });

        // Check saved instance and arguments to see what mode we should be in
        Bundle bundle = getArguments();
        // Saved state wins over arguments, so a recreated fragment keeps values changed since
        // creation; without saved state, getArguments must be non-null, which the three factories
        // ensure.
        if(savedInstanceState != null) {
            mode = savedInstanceState.getInt(MODE, MODE_USE_LOCATION);
            searchTerm = savedInstanceState.getString(SEARCH_TERM, "");
            lat = savedInstanceState.getDouble(LAT, 0.0);
            lon = savedInstanceState.getDouble(LON, 0.0);
        }else {
            mode = bundle.getInt(MODE, MODE_USE_LOCATION);
            searchTerm = bundle.getString(SEARCH_TERM, "");
            lat = bundle.getDouble(LAT, 0.0);
            lon = bundle.getDouble(LON, 0.0);
        }

        // Create presenter
        if(!RequestManager.getInstance(getActivity()).isSignedIn()) {
            // The third presenter argument is true only when RequestManager reports no signed-in
            // user.
            presenter = new WindListPresenter(this, mode, true);
        }else {
            presenter = new WindListPresenter(this, mode, false);
        }
        // The presenter gets the term and the coordinates before init is called.
        presenter.setSearchTerm(searchTerm);
        presenter.setLat(lat);
        presenter.setLon(lon);
        presenter.init();

        // The adapter is built over presenter.getItems(); spot rows report taps through
        // NearByItemListener to the same presenter.onItemClick that the list's item listener uses.
        nearbyAdapter = new NearbyAdapter(getActivity(), R.layout.nearby_list_item, presenter.getItems(), new NearByItemListener() {
            @Override
            public void onItemSelected(int pos) {
                presenter.onItemClick(pos);
            }
        });

        switch (mode) {
            case MODE_USE_LOCATION: {
                getLatLonTitleString(lat, lon);
                break;
            }
            case MODE_LAT_LON: {
                getLatLonTitleString(lat, lon);
                break;
            }
            case MODE_SEARCH_TERM: {
                // Only the field is capitalized, so "lake" becomes "Lake"; the presenter already
                // holds the uncapitalized term, while onSaveInstanceState and requestSpotsBySearch
                // use the field.
                searchTerm = capitalizeFirst(searchTerm);
                getSearchTermTitleString(searchTerm);
                break;
            }
        }

        nearByList.setAdapter(nearbyAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        // A pull to refresh drops cached ad views and reruns the presenter's onCreateView, the
        // same entry point as the first load below.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearAdViews();
                presenter.onCreateView();
            }
        });

        // Starts the first load once the adapter is attached to the list.
        presenter.onCreateView();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared header logo is shown while this fragment is resumed and hidden again in
        // onPause.
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
        presenter.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current field values, which may differ from the arguments once the
        // presenter's setters have run.
        outState.putString(SEARCH_TERM, searchTerm);
        outState.putInt(MODE, mode);
        outState.putDouble(LAT, lat);
        outState.putDouble(LON, lon);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadSpotDetail(int position) {
        // Returns early when detached, since getActivity may then be null.
        if(!isAdded()) {
            return;
        }
        // The row at position must hold a Spot, which is passed as the key_spot_bundle extra with
        // KEY_PAGE set to 0.
        final Spot spot = (Spot) nearbyAdapter.getItem(position);
        Intent i = new Intent(getActivity(), SpotDetailActivity.class);
        i.putExtra("key_spot_bundle", spot);
        i.putExtra("KEY_PAGE", 0);
        // The activity is started from the host activity, so the result for request code 555 goes
        // to the activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(i, 555);
    }

    @Override
    public void showAddStationQueryWebPage() {
        // Opens the add-station help page in whichever app handles ACTION_VIEW for the URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/articles/207913328?mobile_site=true"));
        startActivity(browserIntent);
    }

    @Override
    public void getCurrentLocation(LocationRequestListener listener) {
        requestPermission(new PermissionResultListener() {
            @Override
            public void onPermissionAllowed() {
                // After permission is granted, the provider location may still be null; the
                // listener then receives null instead of a LatLon.
                Location location = LocationRequest.getProvidersLocation(getActivity());
                if (location == null) {
                    listener.onLocationAllowed(null);
                } else {
                    listener.onLocationAllowed(new LatLon(location.getLatitude(), location.getLongitude()));
                }
            }

            @Override
            public void onPermissionDenied() {
                listener.onLocationDenied();
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void saveLatLonPreference(double lat, double lon) {
        // Skips saving when detached, since there is no context to write with.
        if (getActivity() != null) {
            PreferenceUtils.saveLatLonPreference(getActivity(), lat, lon, 8);
        }
    }

    @Override
    public boolean canShowAds() {
        // Ads are allowed only when consent is OBTAINED or NOT_REQUIRED; a detached fragment or
        // any other status gives false.
        if(!isAdded() || getContext() == null) {
            return false;
        }
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(getContext());
        int status = info.getConsentStatus();
        if(status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public boolean shouldShowAds() {
        boolean showAds;
        try {
            // Example: canToggleAds "TRUE" with show_ads "0" gives false; canToggleAds "false"
            // gives true whatever show_ads says; any exception while reading either value also
            // gives true.
            boolean canToggleAds = (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true"));
            // The show_ads preference defaults to "1", so ads stay on when no value has been
            // saved.
            boolean showAdsPref = (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1"));
            if (canToggleAds) {
                showAds = showAdsPref;
            } else {
                showAds = true;
            }
        }catch (Exception e) {
            showAds = true;
            e.printStackTrace();
        }
        return showAds;
    }

    @Override
    public int getItemType(int position) {
        return nearbyAdapter.getItemViewType(position);
    }

    @Override
    public void initList(int defaultPage, int resultsPerPage,  int totalSpots) {
        if(!isAdded()) {
            return;
        }
        // Each call empties the adapter and replaces the list's scroll listener, so only the
        // newest AutoLoadScrollListener, built with these page values, drives paging.
        nearbyAdapter.clear();
        AutoLoadScrollListener autoLoadScrollListener = new AutoLoadScrollListener(new AutoLoadScrollListener.OnLoadMoreListener() {

            @Override
            public void onLoadMore(int page) {
                Log.d("NearByFragment", "Loading page: " + page);
                presenter.loadMore(page);
            }

            @Override
            public void onRefreshPage(int page) {
                presenter.refreshPage(page);
            }

            @Override
            public void onScrolledItem(int index) {
            }

        }, defaultPage, resultsPerPage, totalSpots);
        nearByList.setOnScrollListener(autoLoadScrollListener);
    }

    @Override
    public void notifyDataSetChanged() {
        if(!isAdded()) {
            return;
        }
        // Posts to the UI thread, so callers on other threads can ask for a redraw; nothing
        // happens once the fragment is detached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nearbyAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void clearAdViews() {
        nearbyAdapter.clearAdViews();
    }

    @Override
    public void refreshAds() {
        // Drops cached ad views, then redraws the list through notifyDataSetChanged, which does
        // nothing when detached.
        nearbyAdapter.clearAdViews();
        notifyDataSetChanged();
    }

    @Override
    public void setLocationHeader(double lat, double lon) {

    }

    @Override
    public void initToolbar() {
        // Shows only the search button on the shared action bar and hides the report, location,
        // search bar and title views.
        actionBarHolder.btnSearch.setVisibility(View.VISIBLE);
        actionBarHolder.btnReport.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.title.setVisibility(View.GONE);
        // Set the new search click listener
        actionBarHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the search dialog
                SearchDialogFragment newFragment = SearchDialogFragment.newInstance();
                newFragment.setOnDialogDismissedListener(new SearchDialogFragment.OnDialogDismissedListener() {
                    @Override
                    public void onSearchClicked(String searchTerm) {
                        // An empty term only shows a toast; any other term replaces the fragment
                        // in R.id.root with a new search-mode instance, and the location choice
                        // replaces it with a location-mode instance.
                        if (searchTerm.isEmpty()) {
                            Toast.makeText(getContext(), R.string.search_term_empty_message, Toast.LENGTH_SHORT).show();
                        } else {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.root, NearByFragment.newSearchTermInstance(searchTerm))
                                    .commit();
                        }
                    }

                    @Override
                    public void onLocationClicked() {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.root, NearByFragment.newUseLocationInstance())
                                .commit();
                    }
                });
                newFragment.show(getFragmentManager(), null);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the logo shown in onResume so that other screens do not inherit it.
        actionBarHolder.headerLogo.setVisibility(View.GONE);
    }

    @Override
    public int blueHeaderColor() {
        // Returns 0 when detached instead of reading resources without a context; the colour and
        // string getters below follow the same pattern, returning 0 or an empty string.
        if(!isAdded()) {
            return 0;
        }else {
            return getActivity().getResources().getColor(R.color.header_blue);
        }
    }

    @Override
    public int yellowHeaderColor() {
        if(!isAdded()) {
            return 0;
        }else {
            return getActivity().getResources().getColor(R.color.spot_yellow);
        }
    }

    @Override
    public String getLatLonTitleString(double lat, double lon) {
        if(!isAdded()) {
            return "";
        }else {
            return getString(R.string.wind_list_lat_lon_header, getString(R.string.flavor), lat, lon);
        }
    }

    @Override
    public String getSearchTermTitleString(String term) {
        if(!isAdded()) {
            return "";
        }else {
            return getString(R.string.wind_list_search_term_header, getString(R.string.flavor), term);
        }
    }

    @Override
    public String getTopRankedStationsString(Boolean includeAll) {
        if(!isAdded()) {
            return "";
        }else {
            // With the default "km", the second part is formatted with 105 and "km"; any other
            // unit string uses 65 and "miles".
            String distanceUnits = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("distance_unit", "km");
            String pt2;
            if (distanceUnits.equals("km")) {
                pt2 = getString(R.string.wind_list_top_stations_part_2, 105, "km");
            } else {
                pt2 = getString(R.string.wind_list_top_stations_part_2, 65, "miles");
            }
            String topString = getString(R.string.wind_list_top_stations_part_1) + " " + pt2;
            return topString;
        }
    }

    @Override
    public String getDistancePreference() {
        // Defaults to "km", matching getTopRankedStationsString.
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("distance_unit", "km");
    }

    @Override
    public void requestSpotsBySearch(String searchTerm, int page, int pageSize, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // The query sent is the searchTerm field, not the parameter; page and pageSize pass
        // through unchanged.
        RequestManager.getInstance(getActivity()).getSpotSetBySearch(this.searchTerm, page, pageSize, 0, listener);
    }

    @Override
    public void requestSpotsByLocation(double lat, double lon, int page, int pageSize, SpotSetRequest.IOnSpotSetRequestListener listener) {
        // Coordinates are sent as strings from String.valueOf, so 52.5 becomes "52.5" and 8.0
        // becomes "8.0".
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(String.valueOf(lat),String.valueOf(lon), page, pageSize, 0, listener);
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        // Skips when there is no activity to post to; otherwise the spinner change runs on the UI
        // thread.
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    @Override
    public void setLat(double lat) {
        // The presenter's setters update the fields that onSaveInstanceState writes out.
        this.lat = lat;
    }

    @Override
    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public void setTerm(String term) {
        this.searchTerm = term;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void showLocationDeniedToast() {
        Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback for a selected item in the spot list.
     */
    public interface NearByItemListener {
        public void onItemSelected(int pos);
    }

    public String capitalizeFirst(String string) {
        // An empty string returns "" at once, since substring(0, 1) would throw; toUpperCase uses
        // the default locale.
        if(string.isEmpty()) {
            return "";
        }
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

}
