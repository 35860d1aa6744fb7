/*
 * Lists the user's alerts grouped by name through a chain of three asynchronous requests. onResume
 * calls refreshAlerts to fetch alert devices. alertDevicesRefreshed stores the device id and
 * requests the alerts. allAlertsRefreshed collects spot ids of active alerts on that device and
 * requests that spot set. onSpotsLoaded groups the static alertsList into sorted sections and
 * binds them to the list view. Tapping an alert opens AlertSetupActivity with that alert's
 * settings as extras.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.AllAlertsAdapter;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.GroupedAlertsListAdapter;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AllAlertsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	
	AllAlertsAdapter mAlertsAdapter;    
	/**
	 * Replaced with a fresh instance on each load, so sections from earlier loads do not pile up.
	 */
	GroupedAlertsListAdapter adapter;
	
	private ListView mAlertsListView;
	/**
	 * Static, so it is shared by every instance. This class reads alertsList but never assigns it.
	 */
	public static ArrayList<Alert> alertsList;
	public static ArrayList<SpotListItem> activeAlerts;
	private TextView noResultTxt;
	private View v;
	
	public static final String ALERT_DIRECTIONS = "alertDirections";
	public static final String ALERT_ENABLED = "alertEnabled";
	public static final String ALERT_FREQUENCY = "alertFrequency";
	public static final String ALERT_DAYS = "alertDays";
	public static final String ALERT_STATION_NAME = "alertStationName";
	/**
	 * Set by alertDevicesRefreshed and compared in allAlertsRefreshed. It stays 0 until a device
	 * message arrives.
	 */
	public int alertDeviceId = 0;
	/**
	 * Set to true once an alert is opened for editing.
	 */
	public boolean isDirty = false;
	private Alert myAlert = null;
	
	
	/**
	 * Only onSpotsLoaded acts. Its sections are built from the static alertsList, not from the
	 * spots argument.
	 */
	private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener() {

		@Override
		public void onInfoLoaded(double[] info) {

		}

		@Override
		public void onSpotsLoaded(List<Spot> spots) {
			if (!isAdded())
				return;
			adapter = new GroupedAlertsListAdapter(getActivity());
			// When signed out, it only hides the spinners and leaves the list unbound.
			if (!(RequestManager.getInstance(getActivity()).isSignedIn())) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						hideProgressBar();
						v.findViewById(R.id.DetailSpinningWheel).setVisibility(View.INVISIBLE);
					}
				});
				return;
			}
            List<Alert> groupedList = AllAlertsFragment.alertsList;

            // Groups alerts by name. For example, alerts named Beach, Pier and Beach give Beach
            // mapped to two alerts and Pier mapped to one.
            Map<String, List<Alert>> groupedMap = new HashMap<String, List<Alert>>();
            for (Alert list : groupedList) {
                    List<Alert> list2 = groupedMap.get(list.getAlertName());
                    if (list2 == null) {
                            list2 = new ArrayList<Alert>();
                            groupedMap.put(list.getAlertName(), list2);
                    }
                    list2.add(list);
            }

            // TreeSet orders section names by natural String order, which is case-sensitive, so
            // "Pier" sorts before "beach".
            TreeSet<String> keys = new TreeSet<String>(groupedMap.keySet());
            for (String groupName : keys) {
            	
            		Log.d("Alerts", String.valueOf(groupName));
            		Log.d("Alerts", String.valueOf(groupedMap.get(groupName)));
                    // The cast holds because every list put into the map is an ArrayList.
                    ArrayList<Alert> list3 = (ArrayList<Alert>) groupedMap.get(groupName);
                    
                    List<Map<String, ?>> alerts = new LinkedList<Map<String, ?>>();
                    
                    int i= 0;
                    // Each group holds at least one alert, so the first get in the do-while, and
                    // get(0) below, are in range.
                    do {
						Log.d("Alerts", "Loop: "+list3.get(i).getAlertName());
						alerts.add(createItem(list3.get(i).getAlertName(), String.valueOf(list3.get(i).getSpotId())));
						i++;
					} while (i < list3.size());
                    
                    adapter.addSection(list3.get(0).getAlertName(),new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, list3));

            }
	        
	        getActivity().runOnUiThread(new Runnable() {
	        	  public void run() {
	        		  mAlertsListView.setAdapter(adapter);
	        		  hideProgressBar();
	        		  v.findViewById(R.id.DetailSpinningWheel).setVisibility(View.INVISIBLE);
	        		  // The empty-state text is filled in only now, after it was blanked in
	        		  // onCreateView, so "no alerts" does not show while loading.
	        		  noResultTxt.setText(R.string.NoAlerts);
	        	  }
	        	});
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {

		}

		@Override
		public void onSpotLoadFailed() {

		}

	};

	/**
	 * Created with no Looper, so this Handler runs messages on the looper of the thread that
	 * constructed the fragment.
	 */
	private Handler alertDevicesRefreshed = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Log.d("Alerts", "alertDevicesRefreshed");
			// msg.obj must be an AlertDevice; its id is unboxed into alertDeviceId for the filter
			// in the next step.
			AlertDevice obj = (AlertDevice)msg.obj;
			Integer AlertDeviceID = obj.getId();
			Log.d("Alerts", "AlertDeviceID: "+AlertDeviceID);
			alertDeviceId = AlertDeviceID;
			UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlerts");
			builder.addParameter("device_type_ids", 5);
			// The alerts request uses the application instance as its context and reports back
			// through allAlertsRefreshed.
			new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
		}
	};
	
	private Handler allAlertsRefreshed = new Handler() {
		public void handleMessage(Message msg) {
			String spotList = "";
			Log.d("Alerts", "allAlertsRefreshed");
			// msg.what of 1 marks success; any other value is only logged.
			if (msg.what == 1){
				Log.d("Alerts", "getAlertsSuccess");
				
				for (Alert alert : alertsList) {
					Log.d("Alerts", "getAlertsSuccess-1");
					if (alert.isActive()){
						Log.d("Alerts", "isActive");
						Log.d("Alerts", String.valueOf(alertDeviceId));
						Log.d("Alerts", String.valueOf(alert.getAlertDeviceId()));
						if ((alert.getAlertDeviceId() == alertDeviceId)) 
						{
								// Prefixing a comma wraps every stored id in commas, so whole ids
								// are compared. For example, with spotList "12,7," the check looks
								// in ",12,7," for ",1," and finds none, so 1 is not mistaken for
								// 12. The result keeps a trailing comma.
								if(!("," + spotList).contains("," + String.valueOf(alert.getSpotId()) + ","))
								{
									Log.d("Alerts", String.valueOf(alert.getSpotId()));
									spotList += String.valueOf(alert.getSpotId());
									spotList+=",";
								}
						}
					}
				}
				// The next request needs getActivity(), so it stops if the fragment has been
				// detached.
				if (!isAdded())
					return;
				UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/spot/getSpotSetByList");
				builder.addParameter("spot_list", spotList);
				builder.addParameter("alertRequest", "true");
				new SpotSetRequest(getActivity(), 2, alertsRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
			}
			else {
				Log.d("Alerts", "getAlertsFailed");
			}

		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("Alerts", "onResume");
		try {
			showProgressBar();
			v.findViewById(R.id.DetailSpinningWheel).setVisibility(View.VISIBLE);
		}catch (Exception e) {
			e.printStackTrace();
		} 
		
		refreshAlerts();
		// Screen analytics are logged only while the fragment is attached and has a context.
		if (isAdded() && getContext() != null) {
			AnalyticsHelper.getInstance().logScreenView("Alerts",
					requireContext());
			AnalyticsHelper.getInstance().logScreenEvent(
					"Alerts", "Alerts", null, null,
					getContext());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		v = inflater.inflate(R.layout.allalerts, container, false);
		
		actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
		actionBarHolder.searchBar.setVisibility(View.GONE);
		actionBarHolder.btnLocation.setVisibility(View.GONE);
		actionBarHolder.refresh.setVisibility(View.VISIBLE);
		actionBarHolder.refresh.setImageDrawable(getResources().getDrawable(R.drawable.history));
		actionBarHolder.title.setText(R.string.all_alerts);
		actionBarHolder.title.setVisibility(View.VISIBLE);
		
		actionBarHolder.refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new AlertsHistoryFragment());
			}
		});

		mAlertsListView = (ListView) v.findViewById(R.id.alertList);
		mAlertsListView.setOnItemClickListener(this);
		mAlertsListView.setEmptyView(v.findViewById(R.id.noActiveAlertsText));

		//get empty view
		noResultTxt = (TextView) v.findViewById(R.id.noActiveAlertsText);
		// Blank until onSpotsLoaded sets the no-alerts text.
		noResultTxt.setText("");
		
		adapter = new GroupedAlertsListAdapter(getActivity());
		
		mAlertsAdapter = null;
    	
    	// Same ad-flag derivation as the history screen; any exception is swallowed.
    	try{
    		String isPro = "False";
    		if (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")){
    			isPro = "False";
    		}
    		else
    			isPro = "True";
    		if (!isPro.equalsIgnoreCase("True"))
    		{
    			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());	 
    			String showAds = sharedPreferences.getString("show_ads", "null");    				
    			if (showAds.equalsIgnoreCase("0"))
    			{
    			}
    		}
    	}catch(Exception e){
    		
    	}
		return v;
	}
	
	/**
	 * Returns a two-entry map under the keys "title" and "caption".
	 */
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		item.put( "title", title);
		item.put( "caption", caption);
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent myIntent = new Intent(getActivity(), AlertSetupActivity.class);
		
	
		// Rows whose item is not an Alert are ignored. Alert rows pass their spot, thresholds,
		// trigger, schedule, days and enabled state to the setup screen.
		if((parent.getItemAtPosition(pos) instanceof Alert)){
			Alert alert = ((Alert) parent.getItemAtPosition(pos));
			myIntent.putExtra("_id", alert.getSpotId());
			myIntent.putIntegerArrayListExtra(ALERT_DIRECTIONS, alert.getDirections());
			myIntent.putExtra("alertMinThreshold", alert.getWindMin());
			myIntent.putExtra("alertMaxThreshold", alert.getWindMax());
			myIntent.putExtra("alertTrigger", alert.getTrigger());
			myIntent.putExtra(ALERT_FREQUENCY, alert.getFrequency());
			myIntent.putExtra("fromHour", alert.getFromHour());
			myIntent.putExtra("fromMinute", alert.getFromMinute());
			myIntent.putExtra("toHour", alert.getToHour());
			myIntent.putExtra("toMinute", alert.getToMinute());
			myIntent.putExtra(ALERT_STATION_NAME, String.valueOf(alert.getAlertName()));
			myIntent.putExtra("alertId", alert.getAlertId());
			myIntent.putIntegerArrayListExtra(ALERT_DAYS, alert.getDays());
			myIntent.putExtra(ALERT_ENABLED, alert.isEnabled());
			startActivity(myIntent);
			isDirty = true;
		}
		else return;
	}

	/**
	 * Starts the request chain by fetching alert devices; the rest continues in the handlers
	 * above.
	 */
	public void refreshAlerts()
	{
		UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
		new AlertDevicesRequest(getActivity(), alertDevicesRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
	}
	
}
