/*
 * Drives the spot list screen: it picks a search term, stored coordinates or the device location,
 * asks the view to fetch spots, and rebuilds the shown item list from every loaded page. Loaded
 * pages sit in a map keyed by page number, and each load or refresh result replaces one entry.
 * updateAllPages then concatenates all entries, reorders spots around a distance cutoff, and
 * inserts header, ad and add-station items into the list the view shows. Single-page refreshes go
 * through a queue that their callbacks keep draining.
 */
package com.calvarix.android.mvp.windlist;

import android.util.Log;

import com.calvarix.android.AdUtils;
import com.calvarix.android.SpotTransformer;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.SpotSetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class WindListPresenter {

    private final SpotSetRequest.IOnSpotSetRequestListener spotsLoadListener;
    private WindListView view;
    private int page;
    private String searchTerm = "";
    private double lat = 0;
    private double lon = 0;
    private int mode;
    /**
     * A TreeMap keyed by page number, so updateAllPages concatenates pages in ascending order.
     */
    private Map<Integer, List<SpotListItem>> spotListPages;
    private List<SpotListItem> spotListItems;
    /**
     * Pages waiting for a refresh; each entry is removed from the queue when its request starts.
     */
    private Queue<Integer> refreshQueue;
    private static final int NUM_PER_PAGE = 50;
    private static final long AD_REFRESH_INTERVAL = 5*60*1000;
    private static final int VISIBLE_THRESHOLD = 5;
    /**
     * Passed to the scroll listener as pageMax, so that listener never asks for a page beyond 1.
     */
    private static final int PAGE_MAX = 1;
    private long lastAdRefreshTimestamp = System.currentTimeMillis();
    /**
     * List positions handed to AdUtils.addAds when full ads are shown; reducedAdLocations drops
     * the 27 slot and is used otherwise. On small devices, init changes the first slot from 5 to
     * 3.
     */
    public List<Integer> adLocations = new ArrayList<Integer>(Arrays.asList(5, 16, 27,44, 61));
    public List<Integer> reducedAdLocations = new ArrayList<Integer>(Arrays.asList(5, 16, 44, 61));
    private Boolean upgrade = false;
    private int nearSpotsCount = 0;
    /**
     * Index of the far-spots marker in the rebuilt list, or 0 when no spot lies beyond the cutoff;
     * later steps shift it as items are inserted before it.
     */
    public int secondHeaderPosition = 0;
    /**
     * Must be set before init to change the ad slots.
     */
    public boolean smallDevice = false;

    public WindListPresenter(WindListView view, int mode, Boolean upgrade){
        this.view = view;
        this.mode = mode;
        this.upgrade = upgrade;
        spotListPages = new TreeMap<Integer, List<SpotListItem>>();
        spotListItems = new ArrayList<SpotListItem>();
        refreshQueue = new LinkedList<Integer>();
        // One load callback shared by every loadMore request; it stores each result under whatever
        // value the page field holds when the callback runs.
        spotsLoadListener = new SpotSetRequest.IOnSpotSetRequestListener() {

            @Override
            public void onSpotsLoaded(List<Spot> spots) {
                Log.d("WindList", "page loaded: " + page);
                Log.d("with ", "total spots: " + spots.size());
                view.hideProgressBar();
                view.setRefreshing(false);
                nearSpotsCount = 0;
                List<Spot> farSpots = new ArrayList<Spot>(spots);
                // A spot counts as near when getDistance is at or below 33 with the "km"
                // preference, otherwise 20.
                double cutoffMiles = view.getDistancePreference().equals("km") ? 33.0 : 20.0;
                //move near spots to the front of the list
                for(int i=0; i<spots.size(); i++) {
                    Spot s = spots.get(i);
                    if (s.getDistance() <=  cutoffMiles) {
                        // Removing index i and reinserting at nearSpotsCount, which is never above
                        // i, keeps later indexes of farSpots aligned with spots. Near spots
                        // therefore end up in front in their original order: distances 40, 5, 50,
                        // 10 become 5, 10, 40, 50.
                        farSpots.remove(i);
                        farSpots.add(nearSpotsCount, s);
                        nearSpotsCount++;
                    }
                }
                ArrayList<SpotListItem> spotsResult = SpotTransformer.transformList(farSpots);
                spotListPages.put(page, spotsResult);
                updateAllPages();
            }

            @Override
            public void onSpotLoadFailed() {

            }

            @Override
            public void onSpotMarkerLoaded(Spot s) {

            }

            @Override
            public void onInfoLoaded(double[] latLon) {
                // Only arrays with more than two entries are read; their first two values are
                // saved as latitude and longitude.
                if(latLon.length > 2){
                    double lat = latLon[0];
                    double lon = latLon[1];
                    view.saveLatLonPreference(lat, lon);
                }

            }
        };
    }


    /**
     * Empties both the page map and the shown list before the view builds its list, so any earlier
     * page is dropped.
     */
    public void onCreateView(){
        spotListItems.clear();
        spotListPages.clear();
        view.initToolbar();
        view.initList(VISIBLE_THRESHOLD, PAGE_MAX, NUM_PER_PAGE);
    }


    public void autoRefresh(){
        loadMore(1);
    }

    public void init(){
        if(smallDevice) {
            adLocations = new ArrayList<Integer>(Arrays.asList(3, 16, 27,44, 61));
            reducedAdLocations = new ArrayList<Integer>(Arrays.asList(3, 16, 44, 61));
        }
        // Mode 0 asks for the device location, mode 2 keeps the coordinates set through setLat and
        // setLon, and any other mode pushes the search term to the view.
        if(mode==0){
            view.getCurrentLocation(new LocationRequestListener() {
                @Override
                public void onLocationAllowed(LatLon latLon) {
                    setViewLocation(latLon);
                }

                @Override
                public void onLocationDenied() {
                    view.showLocationDeniedToast();
                }
            });
        }
        else if(!(mode == 2)) {
            setViewSearchTerm();
        }
    }

    private void setViewLocation(LatLon ll ){
        // With no location, the presenter falls back to search mode with a fixed term; the view
        // still receives the stored lat and lon, which stay 0 unless set earlier.
        if(ll == null){
            mode = 1;
            searchTerm = "miami";
            setViewSearchTerm();
        }else{
            lat = ll.getLat();
            lon = ll.getLon();
        }
        view.setLat(lat);
        view.setLon(lon);
        onCreateView();
        view.setLocationHeader(lat, lon);
    }

    private void setViewSearchTerm(){
        view.setTerm(searchTerm);
        // The view is always told mode 1, whatever the presenter's own mode is.
        view.setMode(1);
    }

    public void onResume(){
        // Calls refreshAds only when more than five minutes (300000 ms) have passed since the last
        // ad refresh; the first timestamp is taken at construction.
        if((System.currentTimeMillis()-AD_REFRESH_INTERVAL) > lastAdRefreshTimestamp){
            lastAdRefreshTimestamp = System.currentTimeMillis();
            view.refreshAds();
        }

    }

    public void loadMore(int page){

        Log.d("WindList", "Start load page: " + page + " mode " + mode + " Lat " + lat + " lon " + lon);
        this.page = page;
        view.showProgressBar();
        // Search and fixed-location requests always ask for page 1 of NUM_PER_PAGE spots; the page
        // argument only picks the map entry that the shared callback fills. A zero coordinate
        // counts as unset, and an empty term or unset coordinates fall through to the device
        // location.
        if(mode ==1 && !searchTerm.equals("")) {
            view.requestSpotsBySearch(searchTerm, 1, NUM_PER_PAGE, spotsLoadListener);
            return;
        }
        if(mode == 2 && !(lat == 0) && !(lon == 0)){
            view.requestSpotsByLocation(lat, lon, 1, NUM_PER_PAGE, spotsLoadListener);
            return;
        }

        view.getCurrentLocation(new LocationRequestListener() {
            @Override
            public void onLocationAllowed(LatLon latLon) {

                if (latLon == null) {
                    mode = 1;
                    searchTerm = "miami";
                    setViewSearchTerm();
                    view.requestSpotsBySearch(searchTerm, 1, NUM_PER_PAGE, spotsLoadListener);
                    return;
                }else{
                    lat = latLon.getLat();
                    lon = latLon.getLon();
                }
                view.requestSpotsByLocation(lat, lon, 1, NUM_PER_PAGE, spotsLoadListener);
            }

            @Override
            public void onLocationDenied() {
                view.showLocationDeniedToast();
            }
        });
    }

    public void refreshPage(int page){
        refreshQueue.add(page);
        // A request starts only when the new page is the queue's only entry; otherwise the page
        // waits until a finished refresh polls it.
        if(refreshQueue.size() == 1) {
            refreshPage();
        }

    }

    private void refreshPage(){

        // The queue must not be empty here, because unboxing the null that an empty queue returns
        // would throw.
        final int refreshingPage = refreshQueue.poll();

        // Unlike the load callback, refresh results skip the near-spot reordering; they replace
        // the page's entry directly after the ad views are cleared.
        SpotSetRequest.IOnSpotSetRequestListener listener = new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(List<Spot> spots) {
                view.clearAdViews();
                Log.d("WindList", "Page " + refreshingPage + " refreshed");
                ArrayList<SpotListItem> spotsResult = SpotTransformer.transformList(spots);
                spotListPages.put(refreshingPage, spotsResult);
                updateAllPages();
                if(!refreshQueue.isEmpty()) {
                    refreshPage();
                }
            }
            @Override
            public void onSpotLoadFailed() {}
            @Override
            public void onSpotMarkerLoaded(Spot s) {}
            @Override
            public void onInfoLoaded(double[] latLon) {}
        };

        // Mode 1 refreshes by search term; every other mode uses the stored coordinates, even when
        // they are 0.
        if(mode == 1) {
            view.requestSpotsBySearch(searchTerm, refreshingPage, NUM_PER_PAGE, listener);
        }else{
            view.requestSpotsByLocation(lat, lon, refreshingPage, NUM_PER_PAGE, listener);
        }
    }

    public void onItemClick(int position){
        int itemClicked = view.getItemType(position);
        // Types 1 and 3 do nothing, type 2 opens the add-station page, type 0 opens spot details,
        // and any other type is ignored.
        if(itemClicked==1||itemClicked==3) return;
        if(itemClicked==2) {
            view.showAddStationQueryWebPage();
            return;
        }
        if(itemClicked==0) {
            view.loadSpotDetail(position);
        }
    }

    private void updateAllPages(){
        List<SpotListItem> allPages = new ArrayList<SpotListItem>();
        for(Map.Entry<Integer, List<SpotListItem>> entry : spotListPages.entrySet()) {
            allPages.addAll(entry.getValue());
        }
        double cutoffMiles = view.getDistancePreference().equals("km") ? 33.0 : 20.0;
        secondHeaderPosition = 0;
        for(int i=0; i < allPages.size(); i++){
            // A type-3 marker is inserted in front of the first spot beyond the cutoff; everything
            // before the marker forms the near section.
            if(allPages.get(i).getListItemType()==0 && ((Spot)allPages.get(i)).getDistance() > cutoffMiles){
                allPages.add(i, new Spot(){
                    @Override
                    public int getListItemType() {
                        return 3;
                    }
                });
                // If no spot is beyond the cutoff, the value stays 0.
                secondHeaderPosition = i;
                break;
            }
        }
        List<Spot> movedDown = new ArrayList<Spot>();
        // In the near section, spots with status 4 or 7 are pulled out and reinserted just before
        // the marker, with upgrade-available ones first. Up to three spots without an upgrade
        // available move to the top, in the order they are met.
        if(secondHeaderPosition>0) {
            //move top stations to top
            if(allPages.size()>0){
                int movedUp = 0;
                for(int i=0; i < secondHeaderPosition; i++){
                    SpotListItem stat = allPages.get(i);
                    if(stat.getListItemType()==0){
                        Spot s = (Spot)allPages.get(i);
                        if((s.getStatusID() == 4) || (s.getStatusID() == 7)){
                            allPages.remove(s);
                            // Removing shifts the next item into slot i and shrinks the near
                            // section by one, so both counters step back.
                            i--;
                            secondHeaderPosition--;
                            if(s.isUpgradeAvailable()){
                                movedDown.add(0, s);
                            }else{
                                movedDown.add(s);
                            }
                        }
                        else if ((!s.isUpgradeAvailable()) && (movedUp < 3)) {
                            allPages.remove(s);
                            // The target slot is never above i, so reinserting here makes the loop
                            // neither skip nor revisit an item.
                            allPages.add(movedUp, stat);
                            movedUp++;
                        }
                    }
                }
                if(movedDown.size()>0) {
                    ArrayList<SpotListItem> movedResult = SpotTransformer.transformList(movedDown);
                    // Inserting at the marker's index places the moved spots before it, and adding
                    // their count keeps the index on the marker.
                    allPages.addAll(secondHeaderPosition, movedResult);
                    secondHeaderPosition += movedResult.size();
                }
            }
        }

        List<Spot> movedDown2 = new ArrayList<Spot>();
        // Starts at 1 so that up to three promoted far spots land just after the marker, at
        // secondHeaderPosition+1 to +3; with no marker they go to positions 1 to 3.
        int movedUp = 1;
        for(int i=secondHeaderPosition; i < allPages.size(); i++){
            SpotListItem stat = allPages.get(i);
            if(stat.getListItemType()==0){
                Spot s = (Spot)allPages.get(i);
                if((s.getStatusID() == 4) || (s.getStatusID() == 7)){
                    allPages.remove(s);
                    i--;
                    if(s.isUpgradeAvailable()){
                        movedDown2.add(0, s);
                    }else{
                        movedDown2.add(s);
                    }
                }
                else if ((!s.isUpgradeAvailable()) && (movedUp < 4)) {
                    allPages.remove(s);
                    if(allPages.size()>(secondHeaderPosition+movedUp)) {
                        allPages.add(secondHeaderPosition + movedUp, stat);
                    }else {
                        allPages.add(stat);
                    }
                    movedUp++;
                }
            }
        }
        // Far spots with status 4 or 7 go to the very end, with upgrade-available ones first.
        if(movedDown2.size()>0){
            allPages.addAll(movedDown2);
        }

        //add ads to the list
        if(view.canShowAds()){
            ArrayList<Integer> alMax = new ArrayList<Integer>();
            if(view.shouldShowAds()) {
                AdUtils.addAds(adLocations, allPages);
                for(int aLoc : adLocations) {
                    alMax.add(aLoc);
                }
            }else {
                AdUtils.addAds(reducedAdLocations, allPages);
                for(int bLoc : reducedAdLocations) {
                    alMax.add(bLoc);
                }
            }

            // The index moves down one for each ad slot that is at or below it and inside the
            // list, checked against the index as it grows. With index 26 and slots 5, 16, 27, 44,
            // 61, it becomes 27, then 28, then 29.
            for(int i=0; i<alMax.size();i++){
                if((alMax.get(i)) <= secondHeaderPosition &&  alMax.get(i)<allPages.size()){
                    secondHeaderPosition++;
                }
            }
        }

        //add add station entry
        if(secondHeaderPosition > 0) {
            // When a far section exists, the type-2 add-station item goes at the header index;
            // otherwise it goes at the end.
            allPages.add(secondHeaderPosition, new Spot() {
                @Override
                public int getListItemType() {
                    return 2;
                }
            });
        }else{
            allPages.add(allPages.size(), new Spot() {
                @Override
                public int getListItemType() {
                    return 2;
                }
            });
        }

        if(upgrade){
            // Without a far section, the type-5 item goes at index 1; the add-station item already
            // added means the list is never empty here.
            if(secondHeaderPosition==0){
                allPages.add(1, new Spot(){
                    @Override
                    public int getListItemType() {
                        return 5;
                    }
                });
            }else{
                allPages.add(0, new Spot(){
                    @Override
                    public int getListItemType() {
                        return 5;
                    }
                });
            }
        }

        //add title header
        allPages.add(0, new Spot() {
            @Override
            public int getListItemType() {
                return 1;
            }
        });



        // Refilled in place, because getItems hands out this same list object.
        spotListItems.clear();
        spotListItems.addAll(allPages);
        view.notifyDataSetChanged();
    }

    public List<SpotListItem> getItems(){
        // Each call appends four items of types 4, 2, 1 and 5 to the shared list and returns that
        // same list. Repeated calls keep growing it until updateAllPages or onCreateView clears
        // it.
        spotListItems.add(new SpotListItem() {
            @Override
            public int getListItemType() {
                return 4;
            }
        });
        spotListItems.add(new SpotListItem() {
            @Override
            public int getListItemType() {
                return 2;
            }
        });
        spotListItems.add(new SpotListItem() {
            @Override
            public int getListItemType() {
                return 1;
            }
        });
        spotListItems.add(new SpotListItem() {
            @Override
            public int getListItemType() {
                return 5;
            }
        });
        return spotListItems;
    }

    public void setSearchTerm(String st){
        this.searchTerm = st;
    }

    public void setLat(double lat){
        this.lat = lat;
    }

    public void setLon(double lon){
        this.lon = lon;
    }

    public double getLat(){
        return lat;
    }

    public double getLon(){
        return lon;
    }


}
