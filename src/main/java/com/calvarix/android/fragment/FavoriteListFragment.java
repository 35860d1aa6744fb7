/*
 * Shows the user's favorite spots in a RecyclerView, together with operational forecast containers
 * and ad rows, and lets the user reorder or delete them in an edit mode. onCreateView builds the
 * action bar and the first adapter through initList. refreshAll then either rebuilds the rows at
 * once from local favorites (signed out) or asks RequestManager for favorites (signed in). In the
 * signed-in case favoritesListener receives the spots, picks forecast containers from the active
 * profile in mProfiles, may apply a locally stored sort order, and calls fillList on the UI
 * thread. fillList rebuilds the item list, inserts ads, and replaces the adapter and its
 * ItemTouchHelper. While the fragment is resumed, a Handler loop repeats refreshAll every 30
 * seconds.
 */
package com.calvarix.android.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravio.library.data.Container;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.AdUtils;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.SpotRecyclerViewAdapter;
import com.calvarix.android.SpotTransformer;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.support.ItemMoveCallback;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the long-click listener to record the pressed spot, and StartDragListener so the list
 * can start a drag through this fragment's current ItemTouchHelper.
 */
public class FavoriteListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, StartDragListener{


    private static final int CREATE_PROFILE_ID = 2;

    private static final int PROFILES_ID = 1;

    /**
     * Bundle key under which onSaveInstanceState stores RequestManager's last search ids as an int
     * array.
     */
    private static final String SPOT_IDS = "spot_ids";

    private static final int DELETE_ALERTS = 3;

    private String mUsername;

    /**
     * Static, so it is shared by every instance; while true, each successful favorites load also
     * calls refreshAds.
     */
    public static boolean refreshAds = true;

    private ProgressDialog dialog;

    private SpotRecyclerViewAdapter mSpotAdapter;

    public static int profileListIndex=0;

    public static int profileListPosition=0;

    private boolean listNeedsToBeInitialized = true;

    private RecyclerView mSpotListView;

    /**
     * Replaced wholesale by each favorites response and sorted in place, so any other list holding
     * the old reference stops seeing updates.
     */
    public List<Spot> favList  = new ArrayList<Spot>();

    /**
     * The same list object is passed to every adapter this fragment builds, and the favorites
     * listener clears and refills it before fillList runs, so a new adapter gets the fresh
     * containers.
     */
    private List<Container> forecastList = new ArrayList<Container>();

    /**
     * Holds two placeholder Spot rows whose only difference is getListItemType (6 and 2); it is
     * rebuilt before each adapter is made.
     */
    private List<Spot> extrasList = new ArrayList<Spot>();

    private TypefacedTextView header;

    /**
     * True while browsing and false in edit mode, where delete buttons are visible and dragging is
     * allowed; it survives rotation through the saved instance state.
     */
    private boolean mViewMode = true;


    /**
     * Row positions passed to AdUtils.addAds when all ads are shown; onCreateView swaps in a list
     * starting at 3 on screens shorter than 2000 px.
     */
    private List<Integer> adLocations = new ArrayList<Integer>(Arrays.asList(5,16,27,44,61));

    /**
     * Same as adLocations without 27; fillList uses it when showAllAds returns false.
     */
    private  List<Integer> reducedAdLocations = new ArrayList<Integer>(Arrays.asList(5,16,44,61));

    /**
     * The list last handed to the adapter by fillList; adapterListener reads it by the index
     * stored in a row's view tag, so it must stay in step with the adapter's rows.
     */
    private List<SpotListItem> items = new ArrayList<SpotListItem>();

    int favReqCount = 0;

    /**
     * These three are filled by onItemLongClick from the pressed Spot.
     */
    private int selectedSpotID;
    private boolean selectedSpotIsFav;
    private String selectedSpotName;

    /**
     * Static and set from the display's densityDpi in onCreateView, so it holds the value from the
     * most recently created instance.
     */
    public static int screenDensity = 0;

    /**
     * Both dialogs are kept in fields so onDestroyView can dismiss them with the view.
     */
    private  ProfileDialog mChangeProfile;
    private ProfileDialog mCreateProfile;

    public static String activeProfileName = "";

    /**
     * Recreated together with each new adapter; fillList detaches the previous one first.
     */
    ItemTouchHelper touchHelper;

    /**
     * Follows edit mode, and the edit button uses it to turn pull-to-refresh off while rows can be
     * dragged.
     */
    private boolean dragEnabled = true;

    /**
     * Visibility the refresh button had when showProgressBar hid it; hideProgressBar restores
     * whatever the most recent showProgressBar recorded.
     */
    private int refreshLastVisibilityState;

    /**
     * Runs the periodic refresh loop posted in onResume; delay is its period, 30 s.
     */
    Handler handler = new Handler();
    int delay = 30000; //milliseconds

    private ProgressBar mDetailSpinningWheel;

    private ProgressBar mLoaderItem;

    View rootView;

    /**
     * Static flag set to 1 in onResume and 0 in onPause.
     */
    public static int isActive = 1;

    /**
     * Seconds since the epoch of the last ad clear; it starts at 0, so the first refreshAds call
     * always clears.
     */
    public long refreshAdTimeStamp;
    public static String sstDate = "";
    /**
     * Profiles of the signed-in user, fetched by updateTitle or fillList; it stays null until the
     * first response, and until then the listener finds no forecast containers.
     */
    public List<Profile> mProfiles;

    /**
     * Receives the result of favorites and spot-set requests; the callbacks may run off the UI
     * thread, so all view work goes through runOnUiThread after checking that the fragment is
     * still attached.
     */
    private SpotSetRequest.IOnSpotSetRequestListener favoritesListener = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> favSpots) {
            Log.d(" getfa CalvaRix", "Dataset has changed!");
            // Stored before the attachment check, so the newest result is kept even when the view
            // is not updated.
            favList = favSpots;
            if (!isAdded() || getActivity() == null) return;
            int profileID = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
            forecastList.clear();
            // Deduplicates by container name: if two "Operational Forecast" containers are both
            // named "Coast", only the first one is added.
            HashSet<String> hashSet = new HashSet<>();
            if (mProfiles != null) {
                for (Profile profile : mProfiles) {
                    if (profileID == profile.getProfileID()) {
                        for (Container container : profile.getContainers()) {
                            if (container.getContainerTypeId().equals("Operational Forecast") && !hashSet.contains(container.getContainerName())) {
                                forecastList.add(container);
                                hashSet.add(container.getContainerName());
                            }
                        }
                    }
                }
            }
            // The locally saved order is applied only when profile_view_state is "6", which is
            // also the value used when the preference is unset.
            if(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("profile_view_state","6").equals("6")){
                // Expected to be a JSON object mapping favorite spot ids to sort positions, for
                // example {"12":0,"7":1}; text that does not parse as an object ends in the catch
                // below and leaves favList in server order.
                String localSortObject = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("local_favorite_sort","");
                Map<Integer, Integer> map2 = new HashMap();
                JSONObject object;
                try {
                    object = new JSONObject(localSortObject);
                    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                        String key = it.next();
                        Object b = object.get(key);
                        // Keys must parse as ints and values must be JSON integers for the Integer
                        // cast to succeed.
                        map2.put(Integer.parseInt(key), (Integer) b);
                    }
                    // Spots that have no entry in the map keep the sort order they already had.
                    for(int i=0;i<favList.size();i++){
                        if(map2.containsKey(favList.get(i).getFavSpotId())){
                            favList.get(i).setFavoriteSortOrder(map2.get(favList.get(i).getFavSpotId()));
                        }
                    }
                    // Ascending by sort order: with the map above, spot 12 (order 0) comes before
                    // spot 7 (order 1), because compare returns 0 - 1 = -1.
                    Collections.sort(favList, new Comparator<Spot>() {
                        @Override
                        public int compare(Spot s1, Spot s2) {
                            return s1.getFavoriteSortOrder() - s2.getFavoriteSortOrder();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Checked again because the fragment can detach while the sort runs.
            if (!isAdded() || getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillList();
                    // fillList builds a fresh adapter with delete buttons hidden, so in edit mode
                    // they have to be switched back on.
                    if (!mViewMode) {
                        mSpotAdapter.setDeleteButtonVisibility(true);
                        mSpotAdapter.notifyDataSetChanged();
                        dragEnabled = true;
                    } else dragEnabled = false;
                    if (refreshAds) {
                        refreshAds();
                    }
                    hideProgressBar();
                    mDetailSpinningWheel.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onSpotLoadFailed() {
            // On failure, only the progress indicators are cleared; the list keeps its current
            // rows.
            if (!isAdded() || getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    mDetailSpinningWheel.setVisibility(View.GONE);
                }
            });
        }

        // Required by the listener interface; favorites loading ignores both of these callbacks.
        @Override
        public void onInfoLoaded(double[] vals) {

        }

        @Override
        public void onSpotMarkerLoaded(Spot spotById) {
        }
    };

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Fetches the user's profiles for the active profile id, stores them in mProfiles, and titles
     * the action bar "Favorites" when the active profile's name equals the favorites string and
     * the user is signed in, otherwise with the profile's name. Without a network connection it
     * only shows a toast.
     */
    private void updateTitle() {

        if(getActivity() == null) return;

        final int profileId = RequestManager.getInstance(getActivity())
                .getUser().getActiveProfileId();


        if( ! Util.isNetworkConnected(getActivity())){
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
        } else{
            if(Util.isNetworkConnected(getActivity())) {
                com.braravio.library.request.RequestManager.getInstance().getProfileById(getActivity(), WFConfig.apiKey,
                        RequestManager.getInstance(getActivity()).getUser().getToken(),
                        new Handler() {
                            @Override
                            public void handleMessage(Message inputMessage) {
                                // The response can arrive after the fragment has been removed, so
                                // it is dropped in that case.
                                if(!isAdded()) return;
                                Profiles prof = (Profiles) inputMessage.obj;
                                // Replacing mProfiles here lets the next favorites load read the
                                // fresh containers.
                                mProfiles = prof.getProfiles();

                                for(Profile profile: mProfiles){
                                    if(profileId == profile.getProfileID()){
                                        if (TextUtils.equals(profile.getName(), getString(R.string.favorites)) &&
                                                RequestManager.getInstance(getActivity()).isSignedIn()) {
                                            // Then we have an active profile named favorites...
                                            RequestManager.getInstance(getActivity()).getUser();
                                    actionBarHolder.title.setText("Favorites");
                                    header.setText(getString(R.string.favorite_spots, getString(R.string.flavor)).toUpperCase());
                                } else {
                                    actionBarHolder.title.setText(profile.getName());
                                            header.setText(getString(R.string.favorite_spots, getString(R.string.flavor)).toUpperCase());
                                        }
                                        // Stops at the first profile whose id matches the active
                                        // one.
                                        break;
                                    }
                                }

                            }
                        }, profileId);
            }else {
                //there is no internet
                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates the layout and sets up the action bar and the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is configured and the list is built before any data arrives; refreshAll,
        // started from onViewStateRestored, fills it in later.
        super.onCreateView(inflater, container, savedInstanceState);

        actionBarHolder.title.setVisibility(View.VISIBLE);
        View v = inflater.inflate(R.layout.favorite_list_fragment, container, false);
        if(isAdded() && getActivity() !=null) {
            // In landscape the window is switched to fullscreen.
            if (!Util.isPortrait(getActivity()))
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenDensity = metrics.densityDpi;
            int height = metrics.heightPixels;
            // For example, a 1920 px tall screen moves the first ad from row 5 to row 3 in both
            // location lists.
            if (height < 2000) {
                adLocations = new ArrayList<Integer>(Arrays.asList(3, 16, 27, 44, 61));
                reducedAdLocations = new ArrayList<Integer>(Arrays.asList(3, 16, 44, 61));
            }
        }
        // Look up the SwipeRefreshLayout which we added in the xml
        final SwipeRefreshLayout pullToRefresh = v.findViewById(R.id.swipe_refresh_layout);

        // Notify the listener when the layout has been refreshed
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshAll shows its own progress bar, so the swipe spinner is stopped at once.
                refreshAll();
                pullToRefresh.setRefreshing(false);
            }
        });

        actionBarHolder.fillerView.setVisibility(View.GONE);
        actionBarHolder.headerLogo.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.VISIBLE);
        actionBarHolder.headerIcon.setVisibility(View.VISIBLE);
        actionBarHolder.refresh.setVisibility(View.VISIBLE);
        actionBarHolder.quickAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));
        actionBarHolder.quickAction.setVisibility(View.VISIBLE);
        actionBarHolder.refresh.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
        actionBarHolder.refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAll();
            }
        });
        actionBarHolder.btnLocation.setImageDrawable(getResources().getDrawable(R.drawable.wrench_delete));
        actionBarHolder.btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // mViewMode still holds the old mode here: true means the list is entering edit
                // mode.
                if(mViewMode){
                    mSpotAdapter.setDeleteButtonVisibility(true);
                    dragEnabled = true;
                }else{
                    mSpotAdapter.setDeleteButtonVisibility(false);
                    dragEnabled = false;
                }
                // Pull to refresh is off while the list is in edit mode
                pullToRefresh.setEnabled(!dragEnabled);
                mSpotAdapter.notifyDataSetChanged();
                // Flipped last so the branch above can act on the mode being left.
                mViewMode = !mViewMode;
            }
        });
        actionBarHolder.quickAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // A new dialog is made on each tap; the field keeps the latest one for
                // onDestroyView.
                mChangeProfile = new ProfileDialog();
                mChangeProfile.setListener(new ProfileDialog.IProfileDialogListener() {
                    @Override
                    public void onProfileChanged() {
                        // After a profile change, the title and profiles are fetched again and the
                        // list is reloaded.
                        updateTitle();
                        refreshAll();
                    }

                    @Override
                    public void onSignIn() {
                // Sign-in is sent to StartActivity with CLEAR_TOP and an extra naming the settings
                // screen.
                Intent intent = new Intent(getActivity(), StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key", "SettingsFragment");
                getActivity().startActivity(intent);
                    }
            });
                mChangeProfile.show(getActivity());
            }
        });

        mSpotListView = (RecyclerView) v.findViewById(R.id.favorites_recycler);
        mSpotListView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // We should be able to do the following things:
        // Re-order our list
        // Delete an item.

        mSpotListView.setLongClickable(true);
        mSpotListView.setVisibility(View.VISIBLE);

        header = v.findViewById(R.id.favorites_header);
        mDetailSpinningWheel = ((ProgressBar) v.findViewById(R.id.DetailSpinningWheel));

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The progress bar stays visible until the favorites listener or refreshAll hides it.
        showProgressBar();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // initList must run before the restore below, which uses mSpotAdapter.
        initList();
        // Puts a restored edit mode back on the adapter, because the view state alone does not
        // bring back the delete buttons.
        if(savedInstanceState != null){
            mViewMode = savedInstanceState.getBoolean("mViewMode");
            if(!mViewMode) {
                mSpotAdapter.setDeleteButtonVisibility(true);
                mSpotAdapter.notifyDataSetChanged();
                dragEnabled = true;
            }else{
                dragEnabled = true;
            }
        }
        updateTitle();
        // Kept as a field for the fragment's use after onCreateView returns.
        rootView = v;
        return v;

    }

    @Override
    public void onStart() {
        Log.d("CalvaRix", "Search activity is started");
        super.onStart();

        if (getActivity() != null) {
            // Ads default to off; they turn on only when the user may toggle ads, and then off
            // again if show_ads is "0". Any exception, for example from a missing user, leaves the
            // default.
            String showAds;
            try {
                //check if we can toggle ads - if not then show them
                showAds = "False";
                if (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")) {
                    showAds = "True";
                    //check the setting and if the user turned ads off then false
                    String prefShowAds = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null");
                    if (prefShowAds.equalsIgnoreCase("0")) {
                        showAds = "False";
                    }

                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Handles result code 1 for request 1337: it reads the spot id from "_id", asks for
            // the spot set around that spot's location through favoritesListener, and saves a GPS
            // search at those coordinates.
            if (requestCode == 1337 && resultCode == 1) {

                int rankedSpotId = data.getIntExtra("_id", 0);
                Spot spot = RequestManager.getInstance(getActivity()).getSpotById(rankedSpotId);
                Location cur = new Location("gps");
                cur.setLatitude(spot.getLatitude());
                cur.setLongitude(spot.getLongitude());
                RequestManager.getInstance(getActivity()).getSpotSetByLocation(cur, 2, favoritesListener);

                //set search type settings to gps

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("search_type_state", "GPS");
                editor.putString("search_parameter_lat", String.valueOf(cur.getLatitude()));
                editor.putString("search_parameter_lon", String.valueOf(cur.getLongitude()));
                // commit writes the preferences synchronously before the progress indicators are
                // shown.
                editor.commit();

                if(mLoaderItem !=null)
                    mLoaderItem.setVisibility(View.VISIBLE);



                   showProgressBar();
                   mDetailSpinningWheel.setVisibility(View.VISIBLE);
            }

        Log.d("onActivityResult","true");
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        Log.d("CalvaRix", "Saving instance state.");
        // Save the list
        out.putIntArray(SPOT_IDS, RequestManager
                .getInstance(getActivity())
                .getLastSearchIDs());

        out.putBoolean("restored", true);
        out.putBoolean("mViewMode",mViewMode);

        super.onSaveInstanceState(out);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        Log.d("CalvaRix restored", "Instance state will be restored.");
        super.onViewStateRestored(savedInstanceState);

        // Android calls this each time the view is created, even with a null bundle, so every new
        // view starts a full reload.
        refreshAll();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("CalvaRix on resume", "Search activity is resumed");
        // Records the screen state, logs the screen view, and then starts the periodic refresh.
        isActive = 1;
        if(getActivity() != null && isAdded() && getContext() !=null) {
            SharedPreferences.Editor editor = null;

            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            // Saved preference naming this screen as the last state.
            editor.putString("last_state", "PROFILE");
            editor.commit();
            AnalyticsHelper.getInstance().logScreenEvent("Favorites", "Favorites", null, null, getContext());
            AnalyticsHelper.getInstance().logScreenView("Favorites", requireContext());
        }
        // The runnable reposts itself after each run, so refreshAll repeats every 30 s; the first
        // run comes 30 s after resume.
        handler.postDelayed(new Runnable(){
            public void run(){
                refreshAll();
                handler.postDelayed(this, delay);

            }
        }, delay);
    }

    @Override
    public void onStop() {
        Log.d("CalvaRix", "Search activity is stopped");

        // Passing null removes every pending callback, which ends the loop; onPause and onDestroy
        // do the same, so the loop never runs while the fragment is not resumed.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.d("CalvaRix", "Search activity is destroyed");
        handler.removeCallbacksAndMessages(null);
        try {
            // Empties the favorites list; the catch logs any exception and lets teardown continue.
            favList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        isActive = 0;
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Shows progress and refreshes ads (throttled). Signed-out users get an immediate rebuild from
     * local favorites, while signed-in users get an asynchronous request whose result goes to
     * favoritesListener.
     */
    public void refreshAll(){
        showProgressBar();
        mDetailSpinningWheel.setVisibility(View.VISIBLE);
        refreshAds();
        if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
            // This usually does nothing, because the call above has just reset the 20 s throttle.
            refreshAds();
            hideProgressBar();
            mDetailSpinningWheel.setVisibility(View.GONE);
            if(getActivity() != null) {
            fillList();
            // fillList built a new adapter with delete buttons hidden, so edit mode is applied
            // again here.
            if (!mViewMode) {
                mSpotAdapter.setDeleteButtonVisibility(true);
                mSpotAdapter.notifyDataSetChanged();
            }
            }
        }
        else {
            RequestManager.getInstance(getActivity()).getFavorites(favoritesListener);

        }

    }

    /**
     * Creates the first adapter and touch helper. The favorites are sorted with the comparator
     * chosen by the profile_view_state preference, and the placeholder rows are added only when
     * favList already has spots.
     */
    private void initList() {

        if (favList.size() > 0) {
            Collections.sort(favList, Spot.getComparator(requireContext(), "profile_view_state"));
            SpotTransformer.transformList(favList);


            extrasList.clear();
            extrasList.add(new Spot(){
                @Override
                public int getListItemType(){
                    return 6;
                }
            });

            extrasList.add(new Spot(){
                @Override
                public int getListItemType(){
                    return 2;
                }
            });
        }

        // The adapter receives the transformed favorites, the shared forecastList, the placeholder
        // rows, this fragment as drag listener, and adapterListener for row clicks.
        mSpotAdapter = new SpotRecyclerViewAdapter(getActivity(), R.layout.spot_list_item,
                SpotTransformer.transformList(favList),
                forecastList,
                SpotTransformer.transformList(extrasList),
                this, adapterListener);
        mSpotAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.ALLOW);
        // ItemMoveCallback wraps the adapter so that drag gestures on mSpotListView move its rows.
        ItemTouchHelper.Callback callback = new ItemMoveCallback(mSpotAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mSpotListView);
        mSpotListView.setAdapter(mSpotAdapter);
        mSpotAdapter.notifyDataSetChanged();

    }

    /**
     * A row's view tag holds its index in items; an empty or non-numeric tag is ignored. For
     * example, tag "4" opens items.get(4) when that element is a Spot, so ad and placeholder rows
     * do nothing.
     */
    private View.OnClickListener adapterListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(!isAdded())return;
            if (TextUtils.isEmpty(v.getTag().toString())) {
                return;
            }

            try {
                Integer.parseInt(v.getTag().toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (items.get(Integer.parseInt(v.getTag().toString())) instanceof Spot) {
                Spot spot = (Spot) items.get(Integer.parseInt(v.getTag().toString()));
                Intent intent = new Intent(getActivity(), SpotDetailActivity.class);

                // A spot with id 0 is passed as a whole object in addition to its id.
                if (spot.getSpotId() == 0) {
                    intent.putExtra("key_spot_bundle", spot);
                }
                intent.putExtra("key_spot_bundle_id", spot.getSpotId());
                intent.putExtra("KEY_PAGE", 0);
                if(getActivity() !=null)
                requireActivity().startActivityForResult(intent, 555);
            }
        }
    };

    /**
     * Populates all list fields.
     */
    private void fillList() {
        // The rebuild runs only while the fragment is attached; otherwise the existing adapter is
        // just notified below.
        if (isAdded() && getActivity() != null) {
        items = new ArrayList<SpotListItem>();
        if(favList.size() == 0)
            Log.d("CalvaRix","no spots in profile - fillList");


        if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
            Log.d("CalvaRix", "inside not signed in!");
            // Signed-out users see the locally stored favorites rather than favList.
            items = SpotTransformer.transformList(RequestManager.getInstance(getActivity()).getLocalFavorites());

        }else{
            // Signed-in users see favList, transformed and sorted with the comparator chosen by
            // profile_view_state.
            Collections.sort(items = SpotTransformer.transformList(favList), Spot.getComparator(requireContext(), "profile_view_state"));

        }

        // Ads are inserted into items at the chosen positions, so the indices in row tags count ad
        // rows too.
        if (showAllAds()) {
            AdUtils.addAds(adLocations,items);
        } else {
            AdUtils.addAds(reducedAdLocations,items);
        }

        extrasList.clear();
        extrasList.add(new Spot(){
            @Override
            public int getListItemType(){
                return 6;
            }
        });

        extrasList.add(new Spot(){
            @Override
            public int getListItemType(){
                return 2;
            }
        });

                // A new adapter is built on every fill from the same items list that
                // adapterListener indexes, which keeps tags and rows in step.
                mSpotAdapter = new SpotRecyclerViewAdapter(getActivity(), R.layout.spot_list_item,
                        items,
                        forecastList,
                        SpotTransformer.transformList(extrasList),
                        this, adapterListener);
                mSpotAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.ALLOW);
                // The old helper is detached first so that two helpers never handle gestures on
                // the same RecyclerView.
                if (touchHelper != null) touchHelper.attachToRecyclerView(null);
                ItemTouchHelper.Callback callback = new ItemMoveCallback(mSpotAdapter);
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(mSpotListView);
                mSpotListView.setAdapter(mSpotAdapter);
        }
        mSpotAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
        try {
            final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
            // Profiles are fetched only when none are loaded yet and a profile id is set; the next
            // favorites load then uses them to find forecast containers.
            if (mProfiles == null && profileId != 0) {
                if(Util.isNetworkConnected(getActivity()))
                    com.braravio.library.request.RequestManager.getInstance().getProfileById(getActivity(), WFConfig.apiKey,
                        RequestManager.getInstance(getActivity()).getUser().getToken(),
                        new Handler() {
                            @Override
                            public void handleMessage(Message inputMessage) {
                                if(!isAdded()) return;
                                Profiles prof = (Profiles) inputMessage.obj;
                                mProfiles = prof.getProfiles();
                            }
                        }, profileId);
            }
        } catch (NumberFormatException exception) {
        }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // While a load is in progress, the long click is consumed and ignored.
        if (actionBarHolder.progressBar.getVisibility() == View.VISIBLE)
            return true;

        Log.d("longClickEvent", "true");

        if (parent.getItemAtPosition(position) instanceof Spot) {
            Spot spot = (Spot) parent.getItemAtPosition(position);
            selectedSpotID = spot.getSpotId();
            selectedSpotName = spot.getName();
            selectedSpotIsFav = spot.isFavorite();
        }

        // Returns false so the long click is not consumed.
        return false;
    }

    public void refreshAds() {
        // Throttles ad clearing to at most once every 20 s: with a stamp of 1000 s, a call at 1015
        // s does nothing and one at 1021 s clears. The abs also covers a clock that has moved
        // backwards.
        if (( Math.abs( refreshAdTimeStamp - System.currentTimeMillis() / 1000 ) ) > 20) {

            Log.d("CalvaRix", "refreshAds");
            refreshAdTimeStamp = System.currentTimeMillis() / 1000;
            // Clears the adapter's ad views, then notifies it so every row is redrawn.
            mSpotAdapter.clearAdViews();
            mSpotAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true unless the user may toggle ads and show_ads is set to something other than "1";
     * a missing preference or any exception also gives true.
     */
    private boolean showAllAds() {

        boolean showAllAds = true;
        if(getActivity() == null){
            return true;
        }

        try {
            if (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")) {
                //check the setting and if the user turned ads off then false
                String prefShowAds = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1");
                showAllAds = prefShowAds.equalsIgnoreCase("1");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }

        return showAllAds;
    }


    @Override
    public void onDestroyView() {
        // Dismisses any open profile dialogs before the view goes, since their listeners call
        // methods that use the fragment's views.
        if(mChangeProfile != null)
            mChangeProfile.dismissDialogs();

        if(mCreateProfile != null)
            mCreateProfile.dismissDialogs();
        super.onDestroyView();
    }

    @Override
    public void showProgressBar() {
        if(!isAdded()) return;
        // Posted to the UI thread because the favorites callbacks call this from other threads;
        // the refresh button's visibility is recorded before it is hidden.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBarHolder.progressBar.setVisibility(View.VISIBLE);
                refreshLastVisibilityState = actionBarHolder.refresh.getVisibility();
                actionBarHolder.refresh.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void hideProgressBar() {
        if (!isAdded()) return;
        // Restores the refresh button to the visibility recorded by the most recent
        // showProgressBar.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBarHolder.progressBar.setVisibility(View.GONE);
                actionBarHolder.refresh.setVisibility(refreshLastVisibilityState);
            }
        });
    }
}
