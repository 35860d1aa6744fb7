/*
 * Shows the tide spots near a latitude and longitude passed in the launching intent as a tappable
 * list, and opens a tide detail screen for the chosen name. onCreate sends one spot-set request
 * whose reply reaches the static genericHandler. The handler appends names and distances to static
 * parallel lists, rebuilds the rows and adapter, and hides the spinner. Static views and
 * preferences are shared between the activity and that handler, so onCreate must set them before
 * the reply arrives. Ad display depends on the user's can-toggle value and the "show_ads"
 * preference, and menu items navigate back to StartActivity.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Spot;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.RowItem;
import com.calvarix.android.TwoLabelListViewAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TideListActivity extends CalvaRixActivity {
	
	/**
	 * tideDistance and tideNames are parallel lists: index i in each describes the same spot, and
	 * the handler appends to both in one step, so row building can pair them by index.
	 */
	private static ArrayList<Double> tideDistance;
	private static ArrayList<String> tideNames;
	private static List<RowItem> rowItems;
	private static TwoLabelListViewAdapter adapter;
	/**
	 * These static context and view references are shared with the static handler, which has no
	 * activity instance of its own; onCreate sets them and onDestroy clears them.
	 */
	private static Context context;
	private static ListView listView;
	private static RelativeLayout mProgress;
	private static SharedPreferences mPreferences;
	private static TypefacedTextView emptyView;
	private AdManagerAdView mBannerView;
	LinearLayout layout;
	/**
	 * Time of the last ad refresh, in seconds since the epoch; it is zero until the first refresh,
	 * so the first call to refreshAds always passes its 20-second check.
	 */
	public long refreshAdTimeStamp;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setMarginToTitle();
        setTitle(R.string.nearby_tides);
        // Without a connection only an empty layout is shown and no request is sent, so the static
        // lists and views keep whatever they held before.
        if(!Util.isNetworkConnected(this)) {
        	Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
        	setContentView(R.layout.empty_layout);
        }else {
       		setContentView(R.layout.tides_list);
	       	context = this;
	       	mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	       	
	       	RequestManager myManager = RequestManager.getInstance();
			
	       	// Missing extras default to latitude and longitude 0; the reply comes back through
	       	// genericHandler.
	       	myManager.getTideSpotSetByLatLon(this, WFConfig.apiKey, getIntent().getDoubleExtra("spotLat", 0f),
					getIntent().getDoubleExtra("spotLon", 0f), genericHandler);
							
			// show wait cursor
			mProgress = (RelativeLayout)findViewById(R.id.DailyBriefingsSpinningWheel);
			mProgress.setVisibility(View.VISIBLE);
			mProgress.bringToFront();
			
			// Fresh lists on each creation, so names from an earlier visit are not mixed into this
			// one.
			tideDistance = new ArrayList<Double>();
			tideNames = new ArrayList<String>();
			listView = (ListView) findViewById(R.id.TideActivityList);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(TideListActivity.this, TideDetailActivity.class);
					// The row position indexes tideNames directly because rows are built from
					// tideNames in the same order.
					intent.putExtra("tideName", tideNames.get(position));
					Log.d("CalvaRix", tideNames.get(position));
					startActivity(intent);
				}

			});
			emptyView = (TypefacedTextView) findViewById(R.id.emptyViewTide);
			mBannerView = (AdManagerAdView) findViewById(R.id.Advertisement);
			layout = (LinearLayout) findViewById(R.id.linearLayout);
	
			// The flag starts as "True"; a user whose can-toggle value is "true" gets "False", and
			// then the "show_ads" preference decides: "0" keeps "False", while any other value or
			// a missing key ("null") gives "True". An exception leaves the value as last set.
			String show = "True";

			try {
				show = com.calvarix.android.request.RequestManager.getInstance(this).getUser().getCanToggleAds()
						.equalsIgnoreCase("true") ? "False" : "True";

				if (!show.equalsIgnoreCase("True"))
					if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0"))
							show = "False";
					else
						show = "True";

			} catch (Exception e) {

			}
        }
    }


	@Override
	public void onResume()
	{
		super.onResume();
	}

	

	public String getPageViewIdentifier() {
		return "/calvarix/tide/list";
	}
	
	/**
	 * Each call replaces everything in the ad container with a newly created banner, choosing size
	 * and ad unit by orientation; Util.bannerAdPa gets true for portrait and false for landscape.
	 */
	private void requestBanner() {
		if(!Util.isPortrait(this)){
			Log.d("CalvaRix","Landscape");
		    // Converts 85 and 320 density-independent pixels to pixels for this screen; at density
		    // 2.0 this gives 170 and 640.
		    int adHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
		    int adWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
		    Log.d("CalvaRix","Ad Height: " + String.valueOf(adHeight));
		    Log.d("CalvaRix","Ad Width: " + String.valueOf(adWidth));
		    mBannerView = new AdManagerAdView(this);
		    mBannerView.setAdSizes(new AdSize(85, 320));
			mBannerView.setAdUnitId("/NETWORK_CODE/ca-pub-"+ "PUBLISHER_ID" + "/" + Util.bannerAdPa(this,false));
			
			mBannerView.setLayoutParams(new ViewGroup.LayoutParams(adHeight, adWidth));

			layout.removeAllViews();
			layout.addView(mBannerView);

			mBannerView.loadAd(new AdManagerAdRequest.Builder().build());;
		}else {
			Log.d("CalvaRix","Portrait");
		    mBannerView = new AdManagerAdView(this);
		    mBannerView.setAdSizes(new AdSize(320, 45));
			// as per Google Ad Manager
			mBannerView.setAdUnitId("/NETWORK_CODE/ca-pub-"+ "PUBLISHER_ID" + "/" + Util.bannerAdPa(this,true));
		    LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.linearLayout);
		    adLayout.removeAllViews();
		    adLayout.addView(mBannerView);

			mBannerView.loadAd(new AdManagerAdRequest.Builder().build());
		}
	}
	
	/**
	 * Refreshes at most once per 20 seconds: after a refresh at 1000 s, a call at 1015 s is
	 * skipped and one at 1021 s goes ahead. Math.abs also lets it proceed if the clock has moved
	 * back by more than 20 s.
	 */
	public void refreshAds() {
		try {
			if (Math.abs(refreshAdTimeStamp - System.currentTimeMillis() / 1000) > 20) {
				Log.d("CalvaRix", "refreshAds");
				boolean showAds = true;
				// The timestamp is stored before the user lookup, so a failed lookup still counts
				// as a refresh.
				refreshAdTimeStamp = System.currentTimeMillis() / 1000;

				try {
					String adManagerVer = com.calvarix.android.request.RequestManager.getInstance(this).getUser().getCanToggleAds();
					// Ads are hidden only when the user can toggle them and "show_ads" is "0";
					// every other combination requests a banner.
					String showAdsString = adManagerVer.equalsIgnoreCase("true") ? "false" : "true";
					Log.d("Show Ads", showAdsString);
					showAds = showAdsString.equalsIgnoreCase("true");
				} catch (Exception e) {
					// A failure to read the user falls back to showing ads.
					e.printStackTrace();
					showAds = true;
				}

				Log.d("Show Ads", String.valueOf(showAds));
				if (showAds) {
					Log.d("Show Ads", "true - 1");
					this.layout.setVisibility(View.VISIBLE);
					requestBanner();
				} else {
					if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0")) {
						Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null"));
						Log.d("Show Ads", "Remove Ads!");
						layout.setVisibility(View.GONE);
					} else {
						Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null"));
						Log.d("Show Ads", "Show Ads!");
						layout.setVisibility(View.VISIBLE);
						requestBanner();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An error outside the inner lookup still tries to show a banner, but only if the ad
			// container was found.
			if (layout != null) {
				Log.d("Show Ads", "error getting show_ads parameter");
				layout.setVisibility(View.VISIBLE);
				requestBanner();
				Log.d("Show Ads", "true - 2");
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("CalvaRix", "onPause");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The shared statics are cleared only while they still belong to this instance, so a newer
		// instance that has already set context keeps its views.
		if (context == this) {
			context = null;
			listView = null;
			mProgress = null;
			emptyView = null;
			adapter = null;
		}
	}
	
	/**
	 * Handles the tide-spot reply. A list whose first element is "SpotSetRequest" carries a list
	 * of Spot as its second element, and each spot's name and distance are appended to the
	 * parallel lists. Any other payload is cast to String and only logged. The rows are then
	 * rebuilt from the whole lists, whatever the message held.
	 */
	private static Handler genericHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {	
				Log.d("Request Status Code / Message", msg.what + ": "
						+ WFHelper.getInstance().getErrorCodeMessage(msg.what));
				if(msg.obj instanceof ArrayList) {
		        	ArrayList objectResponses = (ArrayList) msg.obj;
		        	if (objectResponses.get(0).equals("SpotSetRequest")) {
		        		ArrayList<Spot> spotList = (ArrayList<Spot>) objectResponses.get(1);
		        		if (spotList != null)
		        			if(!spotList.isEmpty())
		        				if(spotList.get(0) instanceof Spot) {
									Iterator<Spot> iterator = spotList.iterator();
									while (iterator.hasNext()) {
											Spot spot = iterator.next();
											Log.d("CalvaRix", String.valueOf(spot.getName() + " - "+ spot.getDistance() ));
										
											tideDistance.add(spot.getDistance());
											tideNames.add(spot.getName());
										}
									}
		            }    	
				} else {
		        	String data = (String) msg.obj;
		        	Log.d("CalvaRix", data);
		        }
				
				try {
					// Rows are rebuilt from scratch on every message; each shows the distance
					// followed by the "distance_unit" preference, so 3.5 with no preference set
					// gives "3.5 km".
					rowItems = new ArrayList<RowItem>();
					
						for (int i = 0; i <= tideNames.size()-1; i++) {
						    RowItem item = new RowItem(tideNames.get(i), tideDistance.get(i).toString()+" "+
							mPreferences.getString("distance_unit", "km"));
						    rowItems.add(item);
						    Log.d("CalvaRix", "rowItem:"+i); 
						}
				    

				    adapter = new TwoLabelListViewAdapter(context,
				            R.layout.two_label_list_item, rowItems);
				    // An empty result shows the empty-state text in place of the list.
				    if(rowItems.isEmpty()) {
				    	emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
				    } else {
				    	emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
				    }					
				    	listView.setAdapter(adapter);
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// The spinner is hidden in its own try block, so it still disappears when building
				// the rows fails.
				try {
					if(mProgress != null)
						mProgress.setVisibility(View.GONE);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class handles its own items first; this method then returns true for every
		// item, handled here or not.
		super.onOptionsItemSelected(item); // pass click to base, to handle base items.

		SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();
		
		// A single-zero array is stored as the last search IDs when switching to profiles.
		int [] array = {0};
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		// Each navigation case clears "search_parameter_spotid" and most also record "last_state",
		// committing before this screen finishes.
		case R.id.SearchMenuItem:
			
			editor.putString("search_parameter_spotid", "null");
			editor.putString("last_state", "SEARCH");
	        editor.commit();
			finish();
			
			Intent intent = new Intent(this, StartActivity.class);
			// CLEAR_TOP brings back an existing StartActivity and removes the activities above it;
			// the extra names the fragment it should show.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("change_fragment_key", "UniversalMapFragment");
			
			startActivity(intent);
			break;
		case R.id.ProfilesMenuItem:
			editor.putString("search_parameter_spotid", "null");
			editor.putString("last_state", "PROFILE");
			editor.commit();
			finish();
			  
			com.calvarix.android.request.RequestManager.getInstance(this).setLastSearchIDs(array);
			
			intent = new Intent(this, StartActivity.class);     
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("change_fragment_key", "FavoriteListFragment");
			startActivity(intent);
			break;
		case R.id.HomeMenuItem:
			editor.putString("search_parameter_spotid", "null");
			editor.putString("last_state", "HOME");
	        editor.commit();
			
			finish();
			break;
		case R.id.SettingsMenuItem:
			editor.putString("search_parameter_spotid", "null");
	        editor.commit();
			
			StartActivity.openSettings(this);
			break;
		
		}
		return true;
	}


	@Override
	int getAppStateKey() {
		
		return 0;
	}
	
	
}
