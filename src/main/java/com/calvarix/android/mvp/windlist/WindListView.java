/*
 * Screen operations the presenter calls: list and toolbar setup, spot requests by search term or
 * coordinates answered through a SpotSetRequest listener, progress and refresh indicators, ads,
 * item-click navigation, device location and stored preferences.
 */
package com.calvarix.android.mvp.windlist;

import com.calvarix.android.request.SpotSetRequest;

public interface WindListView {

    void notifyDataSetChanged();
    void initToolbar();
    int blueHeaderColor();
    String getSearchTermTitleString(String searchTerm);
    String getLatLonTitleString(double lat, double lon);
    String getTopRankedStationsString(Boolean upgrade);
    int yellowHeaderColor();
    void refreshAds();
    /**
     * The presenter passes its page size as pageInitialItems.
     */
    void initList(int visibleThreshold, int pageMax, int pageInitialItems);
    void requestSpotsByLocation(double lat, double lon, int page, int numPerPage, SpotSetRequest.IOnSpotSetRequestListener listener);
    void hideProgressBar();
    int getItemType(int position);
    void showAddStationQueryWebPage();
    void loadSpotDetail(int position);
    void setLocationHeader(double lat, double lon);
    void saveLatLonPreference(double lat, double lon);
    void showLocationDeniedToast();
    void setRefreshing(boolean refreshing);
    void clearAdViews();
    void requestSpotsBySearch(String searchTerm, int page, int numPerPage, SpotSetRequest.IOnSpotSetRequestListener listener);
    void setTerm(String term);
    void setMode(int mode);
    void setLat(double lat);
    void setLon(double lon);
    /**
     * The presenter compares this with "km" only, choosing a near-spot cutoff of 33 on a match and
     * 20 for any other value.
     */
    String getDistancePreference();
    void getCurrentLocation(LocationRequestListener listener);
    void showProgressBar();
    boolean canShowAds();
    boolean shouldShowAds();
}
