/*
 * Search screen that takes a typed term or the device location and opens one of three result
 * screens. The choice comes from the "search_options" preference: "wind_list" (the default),
 * "live_wind" or "wind_map". Each search is logged to analytics. "wind_list_mode" is written to
 * default shared preferences: 1 for a text search, and 0 for a location search in wind_list mode.
 * A text search also stores "searchTerm".
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.R;
import com.calvarix.android.ViewUtils;
import com.calvarix.android.interfaces.PermissionResultListener;

public class WindListSearchFragment extends PermissionRequestFragment {

    private EditText                searchBar;
    private Button                  search;

    private LinearLayout            searchByLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_wind_list_search, container, false);

        actionBarHolder.searchBar.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, hides the location button but keeps its space in the action bar.
        actionBarHolder.btnLocation.setVisibility(View.INVISIBLE);
        actionBarHolder.title.setText(getString(R.string.SearchList));
        actionBarHolder.title.setVisibility(View.VISIBLE);

        // SRC_ATOP tints the location arrow icon with the wind_list_text color.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.wind_list_text), PorterDuff.Mode.SRC_ATOP);
        AppCompatImageView arrow = (AppCompatImageView)view.findViewById(R.id.location_arrow);
        arrow.setColorFilter(colorFilter);

        searchBar = (EditText)view.findViewById(R.id.search_bar);
        searchBar.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf"));

        search = (Button)view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String searchTerm = searchBar.getText().toString();
                // An empty term shows a toast and opens nothing, but the keyboard is still hidden
                // below.
                if (searchTerm.isEmpty()) {
                    Toast.makeText(getContext(), R.string.search_term_empty_message, Toast.LENGTH_SHORT).show();
                }
                else {
                    if (isAdded() && getActivity() != null && getContext() != null) {
                        AnalyticsHelper.getInstance().logSearchEvent(searchTerm, "Search", getContext());
                    }


                	// An option value that matches none of the three branches opens no screen.
                	final String searchOption = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("search_options", "wind_list");

                	if (searchOption.equalsIgnoreCase("wind_list")) {
                        // WindListFragment gets the term through its factory, while
                        // LiveWindFragment and UniversalMapFragment get it through public fields
                        // set before replaceFragment.
                        replaceFragment(WindListFragment.newSearchTermInstance(searchTerm));
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("wind_list_mode", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("searchTerm", searchTerm).apply();
                    }
                    else if (searchOption.equalsIgnoreCase("live_wind")) {
                		LiveWindFragment lwf = new LiveWindFragment();
                		lwf.fromSearch = true;
                		lwf.searchText = searchTerm;
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("wind_list_mode", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("searchTerm", searchTerm).apply();
                		replaceFragment(lwf);
                	}
                	else if (searchOption.equalsIgnoreCase("wind_map")) {
                		UniversalMapFragment umf = new UniversalMapFragment();
                		umf.fromSearch = true;
                		umf.searchText = searchTerm;
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("wind_list_mode", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("searchTerm", searchTerm).apply();
                		replaceFragment(umf);
                	}
                }
                ViewUtils.hideKeyboardFrom(getActivity(), searchBar);
            }
        });

        searchByLocation = (LinearLayout)view.findViewById(R.id.search_by_location);
        searchByLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the location search only after ACCESS_FINE_LOCATION is granted; a denial
                // shows a toast instead.
                requestPermission(new PermissionResultListener() {
                    @Override
                    public void onPermissionAllowed() {
                        onLocationAllowed();
                    }

                    @Override
                    public void onPermissionDenied() {
                        onLocationDenied();
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });

        return view;
    }

    /**
     * The provider location may be null. When it exists, it is logged as "lat,lon" to three
     * decimals, e.g. 25.7617, -80.1918 becomes "25.762,-80.192", and a use-location
     * WindListFragment is committed into R.id.root. After that, the option branch below runs its
     * own replaceFragment.
     */
    void onLocationAllowed(){
        Location location = LocationRequest.getProvidersLocation(getActivity());
        if (isAdded() && getActivity() != null && getContext() != null && location != null) {
            AnalyticsHelper.getInstance().logSearchEvent(
                    String.format("%.3f,%.3f", location.getLatitude(), location.getLongitude()),
                    "Search",
                    getContext()
            );
            if (getFragmentManager() != null) {
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction()
                        .replace(R.id.root, WindListFragment.newUseLocationInstance())
                        .commit();
            }
        }

        final String searchOption = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("search_options", "wind_list");
        // In wind_list mode, a null location falls back to a text search for "miami".
        if (searchOption.equalsIgnoreCase("wind_list")) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("wind_list_mode", 0).apply();
            if (location != null) {
                replaceFragment(WindListFragment.newUseLatLonInstance(location.getLatitude(), location.getLongitude()));
            }
            else {
                replaceFragment(WindListFragment.newSearchTermInstance("miami"));
            }
        }
        else if (searchOption.equalsIgnoreCase("live_wind")) {
            LiveWindFragment lwf = new LiveWindFragment();
            lwf.fromSearch = true;
            lwf.searchText = "";
            // Coordinates are narrowed to float for the target's fields; a null location uses the
            // fixed fallback pair instead.
            if (location != null) {
                lwf.searchLat = (float)location.getLatitude();
                lwf.searchLong = (float)location.getLongitude();
            }
            else {
                lwf.searchLat = 25.76168f;
                lwf.searchLong = -80.19179f;
            }
            replaceFragment(lwf);
        }
        else if (searchOption.equalsIgnoreCase("wind_map")) {
            UniversalMapFragment umf = new UniversalMapFragment();
            umf.fromSearch = true;
            umf.searchText = "";
            // Same fallback rule as the live_wind branch, applied to the map screen.
            if (location != null) {
                umf.searchLat = (float)location.getLatitude();
                umf.searchLong = (float)location.getLongitude();
            }
            else {
                umf.searchLat = 25.76168f;
                umf.searchLong = -80.19179f;
            }
            replaceFragment(umf);
        }
    }

    /**
     * A denial only shows a toast; the screen stays as it is.
     */
    void onLocationDenied(){
        Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
    }
}
