/*
 * Shows the alerts already sent to the signed-in user, which a background request fetches from the
 * alert-history endpoint. The task parses each record into an AlertHistoryItem and keeps only
 * those with a spot id other than "0". It fills the fragment's shared alertHistory list, then
 * wraps that list in a new AlertHistoryAdapter on the UI thread. Tapping a row opens
 * StationDetailActivity for that spot. The action-bar refresh button is reused here as a back
 * button.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private ListView mAlertHistoryListView;
	/**
	 * Created in onCreateView before the first refresh, then cleared and refilled by
	 * GetAlertHistoryTask. The adapter holds this same list reference.
	 */
	private ArrayList<AlertHistoryItem> alertHistory;
	private AlertHistoryAdapter mAlertHistoryAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.alerthistory, container, false);
		mAlertHistoryListView = (ListView) v.findViewById(R.id.alertList);
		mAlertHistoryListView.setOnItemClickListener(this);
		// AdapterView shows this view while the adapter is null or empty, so the no-history text
		// also appears until the first load binds an adapter.
		mAlertHistoryListView.setEmptyView(v.findViewById(R.id.noAlertHistoryText));
		
		actionBarHolder.searchBar.setVisibility(View.GONE);
		actionBarHolder.btnLocation.setVisibility(View.GONE);
		actionBarHolder.refresh.setVisibility(View.VISIBLE);
		// The refresh slot gets the alert icon and its click goes back, not to a reload.
		actionBarHolder.refresh.setImageDrawable(getResources().getDrawable(R.drawable.alert));
		actionBarHolder.title.setText(R.string.alert_history);
		actionBarHolder.title.setVisibility(View.VISIBLE);
		
		actionBarHolder.refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// The list must exist before refreshAlertHistory, because the task clears and appends to
		// it.
		alertHistory = new ArrayList<AlertsHistoryFragment.AlertHistoryItem>();
		refreshAlertHistory();
		// Derives isPro from the user's ad-toggle flag: "true" gives "False", any other value
		// gives "True". Any exception from these lookups is swallowed, so view creation still
		// returns the inflated layout.
		try {
			String isPro = "False";
			if (RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true")) {
				isPro = "False";
			} else
				isPro = "True";
			if (!isPro.equalsIgnoreCase("True")) {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				String showAds = sharedPreferences.getString("show_ads", "null");
				if (showAds.equalsIgnoreCase("0")) {
				}
			}
		} catch (Exception e) {

		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		AlertHistoryItem sli = (AlertHistoryItem) parent.getItemAtPosition(pos);
		// A spot id of "0" is the fallback the task assigns when a record lacks spot_id. Such a
		// row gets no navigation.
		if (sli.getSpotId().equalsIgnoreCase("0")) 
		{
		}else{
			Intent myIntent = new Intent(getActivity(), StationDetailActivity.class);
			// With CLEAR_TOP, an existing StationDetailActivity in the task is brought forward and
			// the activities above it are finished.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.d("Alerts", sli.getSpotId());
			Log.d("Alerts", sli.getName());
			// The string id is converted to an Integer extra. A non-numeric id makes
			// Integer.valueOf throw NumberFormatException.
			myIntent.putExtra("_id", Integer.valueOf(sli.getSpotId()));
			startActivity(myIntent);
		}
		
	}
	
	public void refreshAlertHistory(){
		UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertHistory");
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queuing on the default serial executor.
		new GetAlertHistoryTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
	}

	/**
	 * onPreExecute shows the progress bar. doInBackground runs the base request and parses it into
	 * alertHistory, and onPostExecute binds the list on the UI thread.
	 */
	private class GetAlertHistoryTask extends Request{
		public GetAlertHistoryTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			showProgressBar();
		}

		@Override
		protected JSONObject doInBackground(UrlBuilder... uris) {
			JSONArray alert_records = null;
			try {
				Log.d("Alerts", uris[0].getURI().toString());		
				JSONObject json = super.doInBackground(uris);				
				alert_records = json.getJSONArray("alert_records");
				Log.d("Alerts", alert_records.toString(4));
				try {
					// The clear runs only after alert_records was read, so a response without that
					// array leaves the previous entries in place.
					alertHistory.clear();
				} catch (Exception e) {
					
				}
				for (int i = 0; i < alert_records.length(); i++) {
					JSONObject obj = alert_records.getJSONObject(i);
					AlertHistoryItem alertHistoryItem = new AlertHistoryItem();
					// These five keys are required. A missing one throws JSONException, which ends
					// the loop and keeps the items added so far.
					alertHistoryItem.setAlertId(obj.getString(AlertHistoryItem.ALERT_ID));
					alertHistoryItem.setIsFxAlert(obj.getString(AlertHistoryItem.IS_FX_ALERT));
					alertHistoryItem.setName(obj.getString(AlertHistoryItem.NAME));
					alertHistoryItem.setTimeSent(obj.getString(AlertHistoryItem.TIME_SENT));
					alertHistoryItem.setTimeZone(obj.getString(AlertHistoryItem.TIME_ZONE));
					// timezone_short is optional and falls back to "EST" when absent.
					try {
						alertHistoryItem.setTimeZoneShort(obj.getString(AlertHistoryItem.TIME_ZONE_SHORT));
					}catch (Exception e){
						alertHistoryItem.setTimeZoneShort("EST");
					}
					
					try {
						// A missing spot_id falls back to "0", which the filter below drops.
						alertHistoryItem.setSpotId(obj.getString(AlertHistoryItem.SPOT_ID));
						Log.d("Alerts", obj.getString(AlertHistoryItem.SPOT_ID));
					} catch (Exception e2) {
						alertHistoryItem.setSpotId("0");
					}
					try {
						// Read by the literal key "fav_spot_id", defaulting to "0".
						alertHistoryItem.setFavSpotId(obj.getString("fav_spot_id"));
					} catch (Exception e2) {
						alertHistoryItem.setFavSpotId("0");
					}
					// Drops records whose spot id equals "0", whether missing or sent as "0". The
					// list then holds only rows that can open a station.
					if(alertHistoryItem.getSpotId().equalsIgnoreCase("0")){
						//not a valid alert history item
					}else{
						alertHistory.add(alertHistoryItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject json) {	
			hideProgressBar();
			// If the fragment is detached, it skips binding, since getActivity() would be null.
			if(!isAdded()) return;
			
			// Builds a new adapter on each load, always over the same alertHistory list.
			mAlertHistoryAdapter = new AlertHistoryAdapter(getActivity(), R.layout.alert_history_list_item, alertHistory);
			try {		
				mAlertHistoryListView.setAdapter(mAlertHistoryAdapter);
				hideProgressBar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Holds the string fields of one history record. The constants are the JSON keys the task
	 * reads.
	 */
	public class AlertHistoryItem {
		public static final String ALERT_ID = "alert_id";
		public static final String IS_FX_ALERT = "is_fx_alert";
		public static final String NAME = "name";
		public static final String TIME_SENT = "time_sent";
		public static final String SPOT_ID = "spot_id";
		public static final String FAV_SPOT_ID = "spot_id";
		public static final String TIME_ZONE = "timezone";
		public static final String TIME_ZONE_SHORT = "timezone_short";
		private String alertId;
		private String isFxAlert;
		private String name;
		private String timeSent;
		private String timeZone;
		private String spotId;
		private String favSpotId;
		private String timeZoneShort;
		public String getAlertId() {
			return alertId;
		}
		public void setAlertId(String alertId) {
			this.alertId = alertId;
		}
		public String getIsFxAlert() {
			return isFxAlert;
		}
		public void setIsFxAlert(String isFxAlert) {
			this.isFxAlert = isFxAlert;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getTimeSent() {
			return timeSent;
		}
		public void setTimeSent(String timeSent) {
			this.timeSent = timeSent;
		}
		public String getTimeZone() {
			return timeZone;
		}
		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}
		public String getTimeZoneShort() {
			return timeZoneShort;
		}
		public void setTimeZoneShort(String timeZoneShort) {
			this.timeZoneShort = timeZoneShort;
		}
		public String getSpotId() {
			return spotId;
		}
		public void setSpotId(String spotId) {
			this.spotId = spotId;
		}
		public String getFavSpotId() {
			return favSpotId;
		}
		public void setFavSpotId(String favSpotId) {
			this.favSpotId = favSpotId;
		}
	}
	
	/**
	 * Row adapter that recycles convert views and caches their two TextViews in a ViewHolder
	 * stored as the view's tag.
	 */
	public class AlertHistoryAdapter extends ArrayAdapter<AlertHistoryItem> {

		private Context context;
		private int viewResource; 
		private ArrayList<AlertHistoryItem> items;
		
		public class ViewHolder {
			public TextView name;
			public TextView time_sent;
		}
		
		/**
		 * This field is reassigned on every getView call, so it only refers to the row currently
		 * being bound.
		 */
		private ViewHolder holder;
		
		public AlertHistoryAdapter(Context context, int viewRes, ArrayList<AlertHistoryItem> items) {
			super(context, viewRes, items);
			this.context = context;
			this.items = items;
			this.viewResource = viewRes;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AlertHistoryItem item = items.get(position);
			// A null view means no recycled row is available. It inflates one and tags it with a
			// new holder; otherwise it reuses the holder from the tag.
			if(view == null){
				LayoutInflater vi = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(viewResource, null);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.alertName);
				holder.time_sent = (TextView) view.findViewById(R.id.alertTime);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			holder.name.setText(item.getName());
			
			Date d = null;
			// time_sent is parsed with this pattern in the device's default time zone. The output
			// format below uses the same zone, so the wall-clock fields carry over unchanged.
			SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			try {
				d = utcFormat.parse(item.getTimeSent());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			SimpleDateFormat desiredFormat = new SimpleDateFormat("EEE, MMM d, yyyy h:mm:ss a", Locale.US);
			// If parsing failed, d stays null and the raw time_sent string is shown. The short
			// zone name is appended after a space either way.
			holder.time_sent.setText((d != null ? desiredFormat.format(d) : item.getTimeSent()) +" "+ item.getTimeZoneShort());
			return view;
		}

		public ArrayList<AlertHistoryItem> getItems() {
			return items;
		}
	}
	
	
}
