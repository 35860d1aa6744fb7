/*
 * Shows one alert device's alerts in three lists (active, inactive and disabled), with a tab that
 * switches every list between grouped alert rows and spot rows. Loading is a chain of three
 * background requests. onCreateView or refreshAlerts fetches the device, alertDevicesRefreshed
 * then fetches alerts, allAlertsRefreshed sorts them and asks for their spots, and alertsRefreshed
 * builds the adapters and redraws the current view. The id lists, alertsDict and isObservation are
 * state written by that chain and read by the view and click code. Tapping a row opens
 * AlertSetupActivity and marks the fragment dirty so the next onResume reloads, while a handler
 * reloads a WebView banner on a timer while the fragment is resumed.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.UserMessagingPlatform;
import com.calvarix.android.AllAlertsAdapter;
import com.calvarix.android.GroupedAlertsListAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.SpotTransformer;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnItemClickListener, yet each list view gets its own anonymous listener in
 * onCreateView; the interface method at the end of the class only logs.
 */
public class ActiveAlertsFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private ListView mAlertsListView;
    private ListView mInactiveAlertsListView;
    private ListView mDisabledAlertsListView;
    /**
     * Spot ids, as strings, of this device's alerts split by state, filled by allAlertsRefreshed
     * and read by alertsRefreshed to place each spot in one list. An id is added once per alert,
     * so it can repeat.
     */
    private ArrayList<String> activeIds;
    private ArrayList<String> inactiveIds;
    private ArrayList<String> disabledIds;
    private GroupedAlertsListAdapter mConfigAdapter;
    private GroupedAlertsListAdapter mConfigInactiveAdapter;
    private GroupedAlertsListAdapter mConfigDisabledAdapter;
    private View emptyListView;
    private TextView sentAlerts;

    /**
     * This device's alerts from the last load; its size decides whether the empty view is shown.
     */
    private ArrayList<Alert> allAlerts;
    /**
     * Stays 0 until the device response arrives; allAlertsRefreshed keeps only alerts whose device
     * id equals this value.
     */
    public int alertDeviceId = 0;
    /**
     * Set by goToAlertDetails after it starts the setup screen, and read by onResume to decide
     * whether to reload.
     */
    public boolean isDirty = false;
    public static final String ALERT_STATION_NAME = "alertStationName";
    public static final String ALERT_DIRECTIONS = "alertDirections";
    public static final String ALERT_DAYS = "alertDays";
    public static final String ALERT_FREQUENCY = "alertFrequency";
    public static final String ALERT_ENABLED = "alertEnabled";
    /**
     * Lets showConfigView skip resizing the active list on its first call only.
     */
    public boolean firstRun = true;
    private View view;
    /**
     * Sent and maximum message counts from the device response, shown in the sentAlerts text by
     * both views.
     */
    private int mMessageCount;
    private int mMaxMessageCount;

	/**
	 * Alerts grouped under their alert name. Config sections and observe-mode clicks look it up by
	 * spot name, so a spot gets a section or a target only when its name equals a key here.
	 */
	private HashMap<String, ArrayList<Alert>> alertsDict;
	
	private SpotAdapter mSpotAdapter;
	private SpotAdapter mInactiveSpotAdapter;
	private SpotAdapter mDisabledSpotAdapter;
	
	private TabLayout tabLayout;
	/**
	 * False shows grouped alerts and true shows spots; goToAlertDetails casts list items to Alert
	 * or Spot by this flag, and alertsRefreshed redraws whichever view it names.
	 */
	private boolean isObservation = false;
	
	private LinearLayout alertsAdLayout;
	private WebView mAdsView;
	/**
	 * Seconds since the epoch of the last banner reload; it starts at 0, so the first refreshAds
	 * call always passes the throttle.
	 */
	private long refreshAdTimeStamp;
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("Alerts", "onResume");
		// Reloads after returning from the setup screen opened by goToAlertDetails.
		if(isDirty) {
			refreshAlerts();
		}
		// The runnable re-posts itself every delay ms (30 s). The cycle runs until onPause or
		// onDestroy clears the handler's queue.
		handler.postDelayed(new Runnable() {
            public void run() {
                refreshAds();
                handler.postDelayed(this, delay);
            }
        }, delay);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the ad cycle and any other pending runnables; onResume starts a new one.
		handler.removeCallbacksAndMessages(null);
	}
	
	private int delay = 30000; // ad refresh interval in ms
	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * constructs the fragment, and its runnables touch views on that thread.
	 */
	private final Handler handler = new Handler();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            		Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activealerts,container,false);
        mAlertsListView = (ListView)view.findViewById(R.id.alertList);
        // Each list passes its own index (0 active, 1 inactive, 2 disabled) so goToAlertDetails
        // knows which list to read the tapped row from.
        mAlertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	// Go to the alert details page
            	goToAlertDetails(0, arg2);
            }
        });
        mInactiveAlertsListView = (ListView)view.findViewById(R.id.inactive_alertList);
        mInactiveAlertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	// Go to the alert details page
            	goToAlertDetails(1, arg2);
            }
        });
        mDisabledAlertsListView = (ListView)view.findViewById(R.id.disabled_alertList);
        mDisabledAlertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	// Go to the alert details page
            	goToAlertDetails(2, arg2);
            }
        });

        sentAlerts = (TextView)view.findViewById(R.id.sentAlerts);
        
        tabLayout = (TabLayout) view.findViewById(R.id.toggle_layout);


        // Action bar for this screen: only the menu button and the "alerts" title stay visible.
        actionBarHolder.btnLeftText.setVisibility(View.GONE);
        actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.title.setText(R.string.alerts);
        actionBarHolder.title.setVisibility(View.VISIBLE);

		// Initialize Adapters
		mConfigAdapter = new GroupedAlertsListAdapter(requireActivity());
		mConfigInactiveAdapter = new GroupedAlertsListAdapter(requireActivity());
		mConfigDisabledAdapter = new GroupedAlertsListAdapter(requireActivity());

		// Set NoActiveAlertsView
		emptyListView = view.findViewById(R.id.noActiveAlertsText);
		// Only the active list gets an empty view, and it stays hidden until allAlertsRefreshed
		// knows whether the device has any alerts.
		mAlertsListView.setEmptyView(emptyListView);
        emptyListView.setVisibility(View.GONE);
        
        // The progress bar stays up until showConfigView, showObserveView or the failure branch of
        // allAlertsRefreshed hides it.
        showProgressBar();
        
        // Get the list of Alert Devices
        UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
        AlertDevicesRequest alertDevicesRequest = new AlertDevicesRequest(getActivity(), alertDevicesRefreshed);
        // Starts the load chain; the result comes back to alertDevicesRefreshed.
        alertDevicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
        
        try{
            String canHideAds = "True";
			if(RequestManager.getInstance(this.getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")){
				canHideAds = "False";
			}
            
            if(!canHideAds.equalsIgnoreCase("True")) {
                String sd = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null");
                if(sd.equalsIgnoreCase("0")) {
                }
            }
        } catch(Exception e) {
        }

		// Kept so refreshAlerts and both show methods can reach the spinning wheel after
		// onCreateView returns.
		this.view = view;

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tab position 0 shows grouped alerts; any other position shows spots.
				if (tab.getPosition() == 0) {
					showConfigView();
				} else {
					showObserveView();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});

		// AdManager
		alertsAdLayout = view.findViewById(R.id.alertsAdLayout);
		mAdsView = view.findViewById(R.id.PartnerAds);

		// The default "1" means ads show when the preference has never been set.
		String sd = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1");
		if(sd.equalsIgnoreCase("1")){
			alertsAdLayout.setVisibility(View.VISIBLE);
			mAdsView.setVisibility(View.VISIBLE);
			requestBanner();
		} else {
			alertsAdLayout.setVisibility(View.GONE);
		}

        return view;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	public void refreshAds() {
		// Skipped when the fragment is detached, since the preference lookup needs the activity.
		if(getActivity() != null) {
			try {
				// Throttles reloads to once per 20 seconds whatever the caller: with the last
				// reload at 1000 s, a call at 1015 s does nothing and one at 1021 s reloads.
				if (Math.abs(this.refreshAdTimeStamp - System.currentTimeMillis() / 1000) > 20) {
					Log.d("CalvaRix", "refreshAds");
					refreshAdTimeStamp = System.currentTimeMillis() / 1000;

					// canHideAds stays true unless the user's getCanToggleAds value is "true" (any
					// case); a failed lookup leaves it true.
					boolean canHideAds = true;
					try{
						if("true".equalsIgnoreCase(RequestManager.getInstance(this.getActivity()).getUser().getCanToggleAds())){
							canHideAds = false;
						}
					} catch(Exception e){
						e.printStackTrace();
					}

					// When canHideAds is true the banner is always shown and the preference is not
					// read.
					if (canHideAds) {
						//Show Ads
						alertsAdLayout.setVisibility(View.VISIBLE);
						requestBanner();
						return;
					}

					//Check Preferences if we should hide ads
					String sd = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1");
					if(sd.equalsIgnoreCase("1")){
						alertsAdLayout.setVisibility(View.VISIBLE);
						requestBanner();
					} else {
						alertsAdLayout.setVisibility(View.GONE);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				if(alertsAdLayout != null){
					Log.d("Show Ads", "error getting show_ads parameter");
					this.alertsAdLayout.setVisibility(View.VISIBLE);
					requestBanner();
					Log.d("Show Ads", "true - 2");
				}
			}
		}
	}

	private void requestBanner() {
		try {
			// Returns early when the fragment is not added, since loadPartnerAds needs a context
			// and resources; exceptions are swallowed, so a failed load leaves the old banner in
			// place.
			if (isAdded()) {
				UserMessagingPlatform.getConsentInformation(getContext());
				// loadPartnerAds receives true when Util.isPortrait returns false, and false when
				// it returns true.
				if(!(Util.isPortrait(getActivity()))) {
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

	//Load Ad Manager
	private void loadAdManager(Boolean isLandscape) {
		isAdded();
	}

	private void loadPartnerAds(Boolean isLandscape) {
		mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
		mAdsView.getSettings().setJavaScriptEnabled(true);

		// Portrait banner is 320 by 45; landscape swaps to 85 wide by 320 high.
		Integer width = 320;
		Integer height = 45;

		if(isLandscape){
			height = width;
			width = 85;
		}

		int rgb = ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor);

		// Masks off the alpha byte and prints six lowercase hex digits, e.g. 0xFF1A2B3C becomes
		// "#1a2b3c".
		String hex = String.format("#%06x", 0xFFFFFF & rgb);
		String ad_html = Util.adManagerString(Util.bannerAdPa(requireContext(), !isLandscape), width, height, hex);

		// Detaches the WebView from wherever it sits and re-adds it as the layout's only child.
		alertsAdLayout.removeAllViews();
		alertsAdLayout.addView(mAdsView);

		// Loads the generated HTML with the base URL from resources as its origin.
		mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), ad_html, "text/html", "UTF-8", null);
	}
    
	private void showConfigView() {
		mAlertsListView.setAdapter(mConfigAdapter);
		mInactiveAlertsListView.setAdapter(mConfigInactiveAdapter);
		mDisabledAlertsListView.setAdapter(mConfigDisabledAdapter);

		// On the first call the active list keeps its layout height; every later call resizes it
		// to fit its rows.
		if(!firstRun) {
			Util.setListViewHeightBasedOnChildren(mAlertsListView);
		} else {
			firstRun = false;
		}

		Util.setListViewHeightBasedOnChildren(mInactiveAlertsListView);
		Util.setListViewHeightBasedOnChildren(mDisabledAlertsListView);

		hideProgressBar();
		view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);

		// Fills the sent_alerts format string with the sent and maximum message counts.
		sentAlerts.setText(String.format(getResources().getString(R.string.sent_alerts), mMessageCount, mMaxMessageCount));
		// Recorded so a later data reload and row taps treat items as alerts.
		isObservation = false;
	}

	private void showObserveView() {
		mAlertsListView.setAdapter(mSpotAdapter);
		mInactiveAlertsListView.setAdapter(mInactiveSpotAdapter);
		mDisabledAlertsListView.setAdapter(mDisabledSpotAdapter);

		// All three lists are resized here, since spot rows differ from grouped alert rows.
		Util.setListViewHeightBasedOnChildren(mAlertsListView);
		Util.setListViewHeightBasedOnChildren(mInactiveAlertsListView);
		Util.setListViewHeightBasedOnChildren(mDisabledAlertsListView);

		hideProgressBar();
		view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);

		sentAlerts.setText(String.format(getResources().getString(R.string.sent_alerts), mMessageCount, mMaxMessageCount));
		isObservation = true;
	}
    
    private void goToAlertDetails(int listType, int arg2){
    	// Stays this empty Alert when an observe-mode spot has no entry in alertsDict; the guard
    	// below then skips the launch.
    	Alert selectedAlert = new Alert();
    	    	
    	Intent detailIntent = new Intent(this.getActivity(), AlertSetupActivity.class);

		// listType picks the tapped list; the final else takes any value other than 0 or 1 as the
		// disabled list.
		if (listType == 0) {
			if (!isObservation) {
				selectedAlert = (Alert) mAlertsListView.getItemAtPosition(arg2);
			} else {
				Spot selectedSpot = (Spot) mAlertsListView.getItemAtPosition(arg2);

				// In observe mode a spot row maps to the first alert stored under the spot's name,
				// so spots holding several alerts always open the first one.
				ArrayList<Alert> alerts = alertsDict.get(selectedSpot.getName());
				if (alerts != null && alerts.size() > 0) {
					selectedAlert = alerts.get(0);
				}
			}
		} else if (listType == 1) {
			if (!isObservation) {
				selectedAlert = (Alert) mInactiveAlertsListView.getItemAtPosition(arg2);
			} else {
				Spot selectedSpot = (Spot) mInactiveAlertsListView.getItemAtPosition(arg2);

				ArrayList<Alert> alerts = alertsDict.get(selectedSpot.getName());
				if (alerts != null && alerts.size() > 0) {
					selectedAlert = alerts.get(0);
				}
			}
		} else {
			if (!isObservation) {
				selectedAlert = (Alert) mDisabledAlertsListView.getItemAtPosition(arg2);
			} else {
				Spot selectedSpot = (Spot) mDisabledAlertsListView.getItemAtPosition(arg2);

				ArrayList<Alert> alerts = alertsDict.get(selectedSpot.getName());
				if (alerts != null && alerts.size() > 0) {
					selectedAlert = alerts.get(0);
				}
			}
		}

    	// Starts the setup screen only when an alert with a name was found, passing its settings
    	// as extras under the keys declared above.
    	if(selectedAlert.getAlertName() != null){
        	detailIntent.putExtra("_id", selectedAlert.getSpotId());
        	detailIntent.putIntegerArrayListExtra(ALERT_DIRECTIONS, selectedAlert.getDirections());
        	detailIntent.putExtra("alertMinThreshold", selectedAlert.getWindMin());
			detailIntent.putExtra("alertMaxThreshold", selectedAlert.getWindMax());
        	detailIntent.putExtra("alertTrigger", selectedAlert.getTrigger());
        	detailIntent.putExtra(ALERT_FREQUENCY, selectedAlert.getFrequency());
        	detailIntent.putExtra("fromHour", selectedAlert.getFromHour());
        	detailIntent.putExtra("fromMinute", selectedAlert.getFromMinute());
        	detailIntent.putExtra("toHour", selectedAlert.getToHour());
        	detailIntent.putExtra("toMinute", selectedAlert.getToMinute());
        	detailIntent.putExtra(ALERT_STATION_NAME, String.valueOf(selectedAlert.getAlertName()));
			detailIntent.putExtra("alertId", selectedAlert.getAlertId());
        	detailIntent.putIntegerArrayListExtra(ALERT_DAYS, selectedAlert.getDays());
        	detailIntent.putExtra(ALERT_ENABLED, selectedAlert.isEnabled());
            this.startActivity(detailIntent);
			// Makes onResume reload, so changes made on the setup screen show up.
			isDirty = true;
    	}
    }
    
    /**
     * Restarts the full load chain with the progress bar and spinning wheel shown; it leaves
     * isDirty as it is.
     */
    public void refreshAlerts(){
        showProgressBar();

		view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.VISIBLE);

		// Get the list of Alert Devices
    	UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
    	AlertDevicesRequest alertDevicesRequest = new AlertDevicesRequest(getActivity(), alertDevicesRefreshed);
    	alertDevicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
    }
    

    /**
     * Last step of the chain: turns the loaded spots into the adapters for both views.
     */
    private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
        	Log.d("Alerts", "alertsRefreshed");
        	//The fragment may get detached from the activity before this is called, so return if it is not added.
        	if(!isAdded())return;

			ArrayList<Spot> activeSpots = new ArrayList<>();
			ArrayList<Spot> inactiveSpots = new ArrayList<>();
			ArrayList<Spot> disabledSpots = new ArrayList<>();

        	// New adapters replace the old ones; the lists keep showing the old ones until
        	// showConfigView or showObserveView sets them.
        	mConfigAdapter = new GroupedAlertsListAdapter(getActivity());
        	mConfigInactiveAdapter = new GroupedAlertsListAdapter(getActivity());
        	mConfigDisabledAdapter = new GroupedAlertsListAdapter(getActivity());

			for(int i=0; i < spots.size(); i++) {
				// Sort the spot into its matching list
				Spot currentSpot = spots.get(i);
				Log.d("SPOT ", "ID: " + currentSpot.getSpotId());
				// Checks run in the order active, inactive, disabled, so a spot that has alerts in
				// several states goes only to the first matching list; spots in none of the lists
				// are dropped.
				if (activeIds != null && activeIds.contains(String.valueOf(currentSpot.getSpotId()))) {
					activeSpots.add(currentSpot);
				} else if (inactiveIds != null && inactiveIds.contains(String.valueOf(currentSpot.getSpotId()))) {
					inactiveSpots.add(currentSpot);
				} else if (disabledIds != null && disabledIds.contains(String.valueOf(currentSpot.getSpotId()))) {
					disabledSpots.add(currentSpot);
				}
			}

			for(int i = 0; i < activeSpots.size(); i++) {
				Spot spot = activeSpots.get(i);
				// Each spot becomes a section titled with its name, holding the alerts stored
				// under that name in alertsDict; spots whose name is not a key get no section.
				if(alertsDict.containsKey(spot.getName())) {
					mConfigAdapter.addSection(spot.getName(), new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, alertsDict.get(spot.getName())));
				}
			}

			for(int i = 0; i < inactiveSpots.size(); i++) {
				Spot spot = inactiveSpots.get(i);
				if(alertsDict.containsKey(spot.getName())) {
					mConfigInactiveAdapter.addSection(spot.getName(), new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, alertsDict.get(spot.getName())));
				}
			}

			for(int i = 0; i < disabledSpots.size(); i++) {
				Spot spot = disabledSpots.get(i);
				if(alertsDict.containsKey(spot.getName())) {
					mConfigDisabledAdapter.addSection(spot.getName(), new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, alertsDict.get(spot.getName())));
				}
			}

			// Spot adapters are built from the same three spot lists for the observe view.
			mSpotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(activeSpots));
			mInactiveSpotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(inactiveSpots));
			mDisabledSpotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(disabledSpots));

            // Adapter and view changes are posted to the main thread, whatever thread this
            // callback runs on.
            getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isObservation) {
						showObserveView();
					} else {
						showConfigView();
					}
				}
			});
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        @Override
        public void onInfoLoaded(double[] metrics) {

        }

        @Override
        public void onSpotLoadFailed() {
        }
    };
    
    /**
     * Second step: stores the device's id and message counts, then requests the alert list, with
     * the reply going to allAlertsRefreshed.
     */
    private Handler alertDevicesRefreshed = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	//The fragment may get detached from the activity before this is called, so return if it is not added.
        	if(!isAdded())return;
        	Log.d("Alerts", "alertDevicesRefreshed");
        	// msg.obj is cast to AlertDevice with no check, so the request must always deliver
        	// one.
        	alertDeviceId = ((AlertDevice)msg.obj).getId();
			mMessageCount = ((AlertDevice) msg.obj).getMessageCount();
			mMaxMessageCount = ((AlertDevice) msg.obj).getMaxMessageCount();

    		Log.d("Alerts", "AlertDeviceID: " + alertDeviceId);

    		// Grab the alerts list itself
    		UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlerts");
            // The device_type_ids parameter is always sent with the fixed value 5.
            urlBuilder.addParameter("device_type_ids", 5);
    		AlertRequest alertRequest = new AlertRequest(getActivity(), allAlertsRefreshed);
    		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
        }
    };
    
    /**
     * Third step: on success it rebuilds the id lists and alertsDict from the loaded alerts, then
     * asks for their spots; on failure it only hides the loading indicators.
     */
    private Handler allAlertsRefreshed = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	Log.d("Alerts", "allAlertsRefreshed");
        	// what == 1 is treated as success; any other value takes the failure branch.
        	if (msg.what == 1) {
        		Log.d("Alerts", "getAlertsSuccess");
        		String spotIds = "";

        		// Existing collections are cleared rather than replaced, so the same objects are
        		// reused across reloads.
        		if(activeIds != null) activeIds.clear();
				else activeIds = new ArrayList<String>();

        		if(inactiveIds != null) inactiveIds.clear();
				else inactiveIds = new ArrayList<String>();

        		if(disabledIds != null) disabledIds.clear();
				else disabledIds = new ArrayList<String>();

        		if(allAlerts != null) allAlerts.clear();
				else allAlerts = new ArrayList<Alert>();

        		if(alertsDict != null) alertsDict.clear();
				else alertsDict = new HashMap<String, ArrayList<Alert>>();

        		// Reads the alerts from the static AllAlertsFragment.alertsList, not from msg.obj.
        		for(Alert alert : AllAlertsFragment.alertsList) {
        			Log.d("Alerts", "getAlertsSuccess-1");
            		// Only this device's alerts are used. spotIds collects each spot id once: with
            		// spotIds "12,3," the test string is ",12,3,", so id 3 finds ",3," and is
            		// skipped, while id 2 looks for ",2," and is appended.
            		if(alert.getAlertDeviceId() == alertDeviceId) {
                		// spotIds is a comma-terminated list, match whole ids only
                		if (!("," + spotIds).contains("," + String.valueOf(alert.getSpotId()) + ",")) {
                			// Show all alerts, active to inactive
            				Log.d("Alerts", String.valueOf(alert.getSpotId()));
            				spotIds += String.valueOf(alert.getSpotId());
            				spotIds += ",";
            			}
            				
            				// Disabled wins over active: an alert that is not enabled always goes
            				// to disabledIds, an enabled active one to activeIds, and any other to
            				// inactiveIds.
            				if (!alert.isEnabled()) {
        						Log.d("Alerts", "isDisabled");
        						Log.d("Alerts", String.valueOf(alert.getSpotId()));
        						disabledIds.add(String.valueOf(alert.getSpotId()));
        					} else if (alert.isActive()) {
        						Log.d("Alerts", "isActive");
        						Log.d("Alerts", String.valueOf(alertDeviceId));
        						Log.d("Alerts", String.valueOf(alert.getAlertDeviceId()));
        						Log.d("Alerts", String.valueOf(alert.getSpotId()));
        						activeIds.add(String.valueOf(alert.getSpotId()));
        					} else if (!alert.isActive()) {
        						Log.d("Alerts", "isInactive");
        						Log.d("Alerts", String.valueOf(alert.getSpotId()));
        						inactiveIds.add(String.valueOf(alert.getSpotId()));
        					}
	            			allAlerts.add(alert);
	            			
	            			// Need to break the Alerts into a hash table with key as spot name and values the array of alerts within that spot
	            			if(alertsDict.containsKey(alert.getAlertName())) {
	            				// Alerts are grouped by alert name, and one already in the group
	            				// (by equals) is not added twice.
	            				ArrayList<Alert> alerts = alertsDict.get(alert.getAlertName());
	            				if (!alerts.contains(alert)) {
	            					alerts.add(alert);
	            				}
	            			} else {
	            				ArrayList<Alert> alerts = new ArrayList<Alert>();
	            				alertsDict.put(alert.getAlertName(), alerts);
	            				alerts.add(alert);
	            			}
            		}
            	}

            	// allAlerts holds only this device's alerts, so the empty view shows when the
            	// device has none.
            	if (allAlerts.size() == 0) {
            		emptyListView.setVisibility(View.VISIBLE);
            	} else {
            		emptyListView.setVisibility(View.GONE);
            	}
        		
        		// Grab the spots that correspond with the alerts in order to get freshened data
	    		UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/spot/getSpotSetByList");
	    		// spotIds keeps its trailing comma, e.g. "12,3,", and is empty when the device has
	    		// no alerts.
	    		urlBuilder.addParameter("spot_list", spotIds);
				urlBuilder.addParameter("alertRequest", "true");
				if(getActivity() == null)return;
	    		// The spots response goes to alertsRefreshed, which builds the adapters.
	    		SpotSetRequest spotSetRequest = new SpotSetRequest(getActivity(), 2, alertsRefreshed);
	    		spotSetRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
        	} else {
        		// The request failed
        		Log.d("Alerts", "getAlertsFailed");
        		// On failure the lists keep their previous adapters.
        		hideProgressBar();
        		view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);
        	}
        }
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only logs the click; navigation is handled by the per-list listeners set in
		// onCreateView.
		Log.d("ADAPTER CLICK ", "ARG0 " + parent + " ARG1 " + view + " ARG2 " + position + " ARG3 " + id);
	}
}
