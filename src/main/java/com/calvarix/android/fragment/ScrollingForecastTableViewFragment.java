/*
 * Shows a horizontally scrolling forecast table for one place, given either a spot id or a
 * latitude/longitude pair. For a spot id, onCreateView first asks RequestManager for the spot, and
 * onSpotsLoaded then starts GetAvailableModelsTask. For a coordinate pair, that task is started
 * directly. The task fills availableModels and then calls refreshModelData with the saved model
 * preference. That starts GetModelDataTask, which parses rows, presence flags and header positions
 * on a worker thread. On the UI thread it then swaps in the new rows, rebuilds the
 * ForecastTableView and shows or hides axis labels. Scrolling maps the x offset to the nearest row
 * header, and the quick action menu changes the model or parameter preferences and fetches again.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvarix.android.ForecastTableView;
import com.calvarix.android.ModelDataObject;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.ObservableScrollView;
import com.calvarix.android.activity.ScrollViewListener;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ScrollingForecastTableView for each spot or saved spot
 */
public class ScrollingForecastTableViewFragment extends BaseSpotPagerFragment implements ScrollViewListener, SpotSetRequest.IOnSpotSetRequestListener {	
	
	/**
	 * Action ids for the two quick action menu items; onActionItemClickListener switches on these
	 * values, not on the item position.
	 */
	private static final int MODEL_ID = 1;
    private static final int PARAMETERS_ID = 2;
  
    //spot id indicator
    public int spotId; 
    
    /**
     * Holds TYPE_ID or TYPE_LAT_LON; onCreateView copies it into type, which later picks the
     * endpoint in getModelDataUri.
     */
    private static final String KEY_TYPE = "key_type";
    // the argument keys are stored swapped
    private static final String KEY_LAT = "key_lon"; 
    /**
     * newInstance(double, double) and onCreateView both go through these constants, so a latitude
     * put in comes back out as a latitude even though the key strings are crossed.
     */
    private static final String KEY_LON = "key_lat"; 
    /**
     * Set only by newInstance(int); the lat/lon instances never carry it.
     */
    private static final String KEY_SPOT_ID = "key_spot_id";
    
    
   public long refreshAdTimeStamp;	
    
    // type of spot location
    public int type = 0;
    /**
     * TYPE_ID is 0, the same as the initial value of type, so a fragment whose arguments lack
     * KEY_TYPE behaves as the spot-id variant.
     */
    private static final int TYPE_ID = 0;
    private static final int TYPE_LAT_LON = 1;
    
    // spot markers
	private BitmapDrawable markerDrawable;
    
    // widgets
	private ProgressBar progress;
	/**
	 * The inflated root view; it is hidden when the spot lookup fails or returns no spot.
	 */
	private View root;	
	/**
	 * Menu icon that opens the quick action; it becomes visible only after a model data load has
	 * produced at least one header label.
	 */
	private ImageView showMore;
	
	// objects
	private Spot spot;
	/**
	 * Table view rebuilt from mda on each successful data load in setupForecastView.
	 */
	private ForecastTableView ftd;
	
	//lat lon value
	private double lat;
	/**
	 * lat and lon are filled only on the TYPE_LAT_LON path and are read only by getModelDataUri on
	 * that same path.
	 */
	private double lon;
	
	/**
	 * Each entry is a two-element list: index 0 is the model id as a string and index 1 is the
	 * model name. containsPreferredModel and the model dialog rely on this order.
	 */
	private ArrayList<ArrayList<String>> availableModels;
	/**
	 * Rows of the forecast currently shown; GetModelDataTask.onPostExecute replaces this list and
	 * setupForecastView passes it to ForecastTableView.
	 */
	private ArrayList<ModelDataObject> mda;
	/**
	 * Formats a date as weekday name, day number and full month name in the default locale; used
	 * for the header and footer captions.
	 */
	private static SimpleDateFormat sdfToString = new SimpleDateFormat("EEEE, d MMMM");
	/**
	 * Parses model_time_local values that end in an RFC 822 zone offset such as -0800. This
	 * formatter and sdfToString are static and shared by every task, which is why parsing is done
	 * inside a synchronized block.
	 */
	private static SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	
	//Top and bottom
	private TextView textViewHeader, textViewFooter;
	
	/**
	 * Builds a fragment for a stored spot. The arguments must be set here, because onCreateView
	 * reads them to decide which request to start.
	 */
	public static ScrollingForecastTableViewFragment newInstance(int spotId) {
		Bundle args = new Bundle();
		args.putInt(KEY_TYPE, TYPE_ID);
		args.putInt(KEY_SPOT_ID, spotId);
		ScrollingForecastTableViewFragment fragment = new ScrollingForecastTableViewFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	 /**
	  * Builds a fragment for a raw coordinate pair, which goes straight to the lat/lon model
	  * endpoints without a spot lookup.
	  */
	 public static ScrollingForecastTableViewFragment newInstance(double lat, double lon) {
	        Bundle args = new Bundle();
	        args.putInt(KEY_TYPE, TYPE_LAT_LON);
	        args.putDouble(KEY_LAT, lat);
	        args.putDouble(KEY_LON, lon);
	        ScrollingForecastTableViewFragment fragment = new ScrollingForecastTableViewFragment();
	        fragment.setArguments(args);
	        return fragment;
	    }
	
	/**
	 * Binds every widget, reads the arguments and creates empty model lists before any request
	 * runs, because the tasks write into availableModels and mda. With no network the view is
	 * hidden, a toast is shown and nothing is fetched.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.scrolling_table_pager, container, false);
		progress=(ProgressBar) view.findViewById(R.id.graph_progressbar);
		showMore = (ImageView) view.findViewById(R.id.more_action);
		layout = (LinearLayout)view.findViewById(R.id.linearLayout);
		scrollingForecastTable = (LinearLayout)view.findViewById(R.id.ScrollingForecastTable);
		forecastTableScrollView = (ObservableScrollView) view.findViewById(R.id.HorizontalScrollView02);
		forecastTableAxisHeaderLabel1 = (TextView) view.findViewById(R.id.HeaderLabel);
		forecastTableAxisHour1Label = (TextView) view.findViewById(R.id.HourLabel1);
		forecastTableAxisHour2Label = (TextView) view.findViewById(R.id.HourLabel2);
		forecastTableAxisWindLabel = (TextView) view.findViewById(R.id.WindLabel);
		forecastTableAxisWindGustLabel = (TextView) view.findViewById(R.id.WindGustLabel);
		forecastTableAxisSkyLabel = (TextView) view.findViewById(R.id.SkyLabel);
		forecastTableAxisTempLabel = (TextView) view.findViewById(R.id.TempLabel);
		forecastTableAxisWaveHeightLabel = (TextView) view.findViewById(R.id.WaveHtLabel);
		forecastTableAxisWavePeriodLabel = (TextView) view.findViewById(R.id.WavePeriod);
		forecastTableAxisPrecLabel = (TextView) view.findViewById(R.id.PrecLabel);
		forecastTableAxisCloudLabel = (TextView) view.findViewById(R.id.CloudLabel);
		forecastTableAxisPresLabel = (TextView) view.findViewById(R.id.PressLabel);
		forecastTableAxisRunLabel = (TextView) view.findViewById(R.id.RunLabel);
		textViewHeader = (TextView) view.findViewById(R.id.HeaderViewText);
		textViewFooter = (TextView) view.findViewById(R.id.FooterViewText);
		root = view;

		// type is kept in a field because getModelDataUri reads it again for every later data
		// request.
		type = getArguments().getInt(KEY_TYPE);
		availableModels = new ArrayList<ArrayList<String>>();
		mda = new ArrayList<ModelDataObject>();

		if (Util.isNetworkConnected(getActivity())) {
			progress.setVisibility(View.VISIBLE);
			// Keeps the progress bar drawn above the table while the requests run.
			progress.bringToFront();

			if (type == TYPE_ID) {
				spotId = getArguments().getInt(KEY_SPOT_ID);
				// The result comes back through onSpotsLoaded or onSpotLoadFailed on this
				// fragment.
				RequestManager.getInstance(getActivity()).getSpotByIdAsync(spotId, this);
			}
			else {
				lat = getArguments().getDouble(KEY_LAT);
				lon = getArguments().getDouble(KEY_LON);
				// spot stays null on this path; getModelDataUri reads spot only when type is
				// TYPE_ID.
				GetAvailableModelsTask task = new GetAvailableModelsTask(getActivity());
				UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/model/getAvailableModelsByLatLon");
				urlBuilder.addParameter("lat", lat);
				urlBuilder.addParameter("lon", lon);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
			}

		}

		else {
			// The whole view is hidden and no task is started, so the lists stay empty.
			view.setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
		}
		return view;
	}
	
	/**
	 * Container whose only child is the current ForecastTableView; setupForecastView clears it
	 * before adding a new one.
	 */
	private LinearLayout scrollingForecastTable;
	
	/**
	 * Axis labels on the fixed left side; GetModelDataTask.onPostExecute sets their visibility and
	 * height from the presence flags and the parameter preference.
	 */
	private TextView forecastTableAxisHour1Label, forecastTableAxisHour2Label, forecastTableAxisWindLabel, forecastTableAxisWindGustLabel, forecastTableAxisSkyLabel, forecastTableAxisTempLabel, forecastTableAxisWaveHeightLabel, forecastTableAxisWavePeriodLabel, forecastTableAxisPrecLabel, forecastTableAxisCloudLabel;
	
	private TextView forecastTableAxisPresLabel, forecastTableAxisHeaderLabel1, forecastTableAxisRunLabel; 
	/**
	 * Scroll view whose x offset drives onScrollChanged after setupScrollView registers this
	 * fragment as its listener.
	 */
	private ObservableScrollView forecastTableScrollView;
	LinearLayout layout;
	
	
	/**
	 * Presence flags, reset and set in GetModelDataTask.doInBackground and read in its
	 * onPostExecute; a flag is true when at least one row carries that value.
	 */
	private boolean hasWind = false;
	private boolean hasGust = false;
	private boolean hasSky = false;
	private boolean hasTemp = false;
	private boolean hasWaves = false;
	private boolean hasPrec = false;
	private boolean hasCloud = false;
	private boolean hasPres = false;
	
	//Scroll position and text
	private ArrayList<Integer> forecastHeaders = new ArrayList<Integer>();
	/**
	 * forecastHeaderLabels1 and forecastHeaderLabels2 run parallel to forecastHeaders: entry k is
	 * the caption for the row that starts at pixel forecastHeaders[k]. topHeaderValue and
	 * bottomFooterValue depend on this.
	 */
	private ArrayList<String> forecastHeaderLabels1 = new ArrayList<String>();
	private ArrayList<String> forecastHeaderLabels2 = new ArrayList<String>();
	
	
	/**
	 * Runs on the UI thread because it is called from GetAvailableModelsTask.onPostExecute after
	 * every model list load. It hooks up scroll callbacks, adds the unit to the wind label and
	 * builds the quick action menu.
	 */
	private void setupScrollView() {

	    getActivity().runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
				// The unit comes from the "wind_speed_unit" preference, defaulting to "kph"; for
				// example, a label reading "Wind" becomes "Wind(kph)".
				String windLabelForecast = forecastTableAxisWindLabel.getText()+"("+prefs.getString("wind_speed_unit", "kph")+")";
				
				// Without this listener, onScrollChanged never fires and the header and footer
				// keep the first row's captions.
				forecastTableScrollView.setScrollViewListener(ScrollingForecastTableViewFragment.this);
						
				forecastTableScrollView.setHorizontalFadingEdgeEnabled(false);
				forecastTableScrollView.setVerticalFadingEdgeEnabled(false);
			
				//Update wind caption
				forecastTableAxisWindLabel.setText(windLabelForecast);
				
				// create QuickAction. Use QuickAction.HORIZONTAL param for
                // horizontal mode of quickaction
                final QuickAction quickAction = new QuickAction(getActivity(), QuickAction.VERTICAL);
                
                // Opens the menu anchored to the tapped icon.
                showMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        quickAction.show(v);
                    }
                });
                
                // The ids tie each item to a case in onActionItemClickListener; the visible titles
                // come from string resources.
                ActionItem modelItem = new ActionItem(MODEL_ID, getString(R.string.Model), null);
                ActionItem parametersItem = new ActionItem(PARAMETERS_ID, getString(R.string.Parameters), null);
                
				// add action items into QuickAction
				quickAction.addActionItem(modelItem);
                quickAction.addActionItem(parametersItem);

                // Set listener for action item clicked
                quickAction.setOnActionItemClickListener(onActionItemClickListener);
                
			}
		});
		
	}
	
	/**
	 * Dispatches by action id; any id other than MODEL_ID or PARAMETERS_ID is ignored.
	 */
	private final QuickAction.OnActionItemClickListener onActionItemClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos,
                int actionId) {
            switch (actionId) {
            case MODEL_ID:
            	onModelClicked();
            	break;
            case PARAMETERS_ID:
                onParametersClicked();
                break;

            }
        }
	};
	
	
	 /**
	  * Marker callbacks are not used here; only onSpotsLoaded and onSpotLoadFailed drive this
	  * fragment.
	  */
	 @Override
    public void onSpotMarkerLoaded(Spot spot) {}

    /**
     * The work is posted to the UI thread because it touches views and starts an AsyncTask. A null
     * or empty list hides the whole fragment view.
     */
    @Override
    public void onSpotsLoaded(final List<Spot> spots) { 
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (spots == null || spots.isEmpty()) {
                	root.setVisibility(View.GONE);
                } else {
                    // Only the first spot of the result is used; any others are ignored.
                    spot = spots.get(0);
                    
                    if (spot != null) {
	                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
						SharedPreferences.Editor ed = prefs.edit();						
	            	    // Stores the spot id as a string under "search_parameter_spotid";
	            	    // onDestroy overwrites it with "null".
	            	    ed.putString("search_parameter_spotid", String.valueOf(spot.getSpotId()));
	            	    ed.commit();
	            	    
                        final UrlBuilder urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/model/getAvailableModelsBySpot");

                        // saved spot
                        if (spot.getType() == 101) {
                            // Saved spots go out as fav_spot_id and others as spot_id;
                            // getModelDataUri makes the same choice, so both places must change
                            // together.
                            urlBuilder.addParameter("fav_spot_id", spot.getSpotId());
                        } else {
                            urlBuilder.addParameter("spot_id", spot.getSpotId());
                        }
                        // When this task finishes, its onPostExecute calls refreshModelData, which
                        // loads the table.
                        GetAvailableModelsTask task = new GetAvailableModelsTask(getActivity());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
                    }
                }
            }
        });
    }
	
	
	
	
	 /**
	  * A failed lookup hides the fragment view; no model request is made.
	  */
	 @Override
    public void onSpotLoadFailed() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	root.setVisibility(View.GONE);
            }
        });
    }
	
	
	/**
	 * The dialog lists the model names (index 1) in the same order as availableModels, so the
	 * tapped position maps straight back to that entry's id (index 0). With an empty list, the
	 * dialog opens with no items. Any exception while building it is printed and no dialog
	 * appears.
	 */
	private void onModelClicked() {
		try {

			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			for (ArrayList<String> model : availableModels) {
				items.add(model.get(1));
			}

			CharSequence[] cs = items.toArray(new CharSequence[items.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Model");
			builder.setItems(cs, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String modelId = availableModels.get(which).get(0);
					Log.d("CalvaRix", modelId);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
					SharedPreferences.Editor ed = prefs.edit();
					// Saving before the refresh means later loads, such as a new model list or a
					// change of parameters, keep using this model.
					ed.putString("model_id_pref", modelId);
					ed.commit();
					refreshModelData(modelId);
					
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Position 0 ("Basic") or 1 ("Advanced") is stored as "model_format_pref";
	 * GetModelDataTask.onPostExecute shows the run, precipitation, cloud and pressure rows only
	 * when it is 1.
	 */
	private void onParametersClicked() {

		final CharSequence[] items = { "Basic", "Advanced" };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Parameters");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("model_format_pref", which);
				ed.commit();
				// The model id defaults to "-1", which is also the value refreshModelData falls
				// back to for a model that is not in availableModels.
				prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
				String modelId = prefs.getString("model_id_pref", "-1");
				Log.d("CalvaRix", modelId);
				refreshModelData(modelId);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Listener removal, table clearing, list release and bitmap recycling run only when a network
	 * connection is reported. Resetting the spot id preference and hiding the progress bar run on
	 * every destroy.
	 */
	@Override
	public void onDestroy() {	
		if (Util.isNetworkConnected(getActivity())) {
			if (forecastTableScrollView != null) {
				forecastTableScrollView.setScrollViewListener(null);
			}
			
			//Recycle table
			try {
				// Exceptions here are printed so that the rest of the cleanup still runs.
				scrollingForecastTable.removeAllViews();
				scrollingForecastTable = null;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			ftd = null; 
			
			if (availableModels != null) {
				for (ArrayList<String> s1 : availableModels) {
					for (String s : s1) {
						s = null;
					}
					s1.clear();
					s1 = null;
				}
				availableModels.clear();
				availableModels = null;
			}

		
			if(mda != null) {
				for(ModelDataObject model : mda) {
					model = null;
				}
				mda.clear();
				mda = null;
			}
			
			if (markerDrawable != null) {
				// Frees the bitmap's pixel memory right away instead of waiting for garbage
				// collection.
				markerDrawable.getBitmap().recycle();
				markerDrawable = null;
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
		SharedPreferences.Editor ed = prefs.edit();						
	    // Every destroy stores the literal string "null" as the spot id preference.
	    ed.putString("search_parameter_spotid", "null");
	    ed.commit();
	    try  {
	    	if(progress != null)	
	    		progress.setVisibility(View.GONE);
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	    progress = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d("CalvaRix", "Detail activity is resumed");
		super.onResume();
	}
	
	/**
	 * Fetches the models available for the current spot or coordinates through
	 * Request.doInBackground and refills availableModels. It returns null, so onPostExecute does
	 * not look at the result and always goes on to set up the view and request data, even after a
	 * failed fetch.
	 */
	private class GetAvailableModelsTask extends Request {
		
	    public GetAvailableModelsTask(Context context) {
            super(context);
        }
         
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the progress bar can be shown here.
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected JSONObject doInBackground(UrlBuilder... params) {
			
			try {
				JSONObject respObj = super.doInBackground(params);
				// A response without a "model_summary" array throws JSONException before the clear
				// below, so availableModels keeps its previous contents; on a first load that
				// means it stays empty.
				JSONArray modelSummaryArr = respObj.getJSONArray("model_summary");
				
				try {
					// Cleared before refilling so that a reload replaces the list instead of
					// adding duplicates.
					availableModels.clear();	
				}
				catch (Exception ignored) {}
				
				for (int i = 0; i < modelSummaryArr.length(); i++) {
					
					JSONObject modelSummary = modelSummaryArr.getJSONObject(i);
				
					ArrayList<String> model = new ArrayList<String>();
					// For example, {"model_id": 12, "model_name": "X"} becomes ["12", "X"]; a
					// missing id becomes "-1" and a missing name becomes "".
					Log.d("CalvaRix", String.valueOf(modelSummary.optInt("model_id", -1)));
					model.add(String.valueOf(modelSummary.optInt("model_id", -1)));
					model.add(modelSummary.optString("model_name", ""));
					availableModels.add(model);
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
			
		}
		
		/**
		 * Loads data for the model saved in "model_id_pref", or "-1" if none was saved;
		 * refreshModelData still replaces an id that is not in the new list.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
            try {
                setupScrollView();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                String modelId = prefs.getString("model_id_pref", "-1");
                refreshModelData(modelId);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
		}
	}
	
	/**
	 * Fetches forecast rows for one model. On the worker thread it builds rows, presence flags,
	 * header pixel positions and captions in its own lists. On the UI thread, onPostExecute copies
	 * these into the fragment's lists and rebuilds the table and axis labels.
	 */
	private class GetModelDataTask extends Request {
		// Built on the worker thread and handed to the fragment's lists in onPostExecute.
		private final ArrayList<Integer> rowHeaders = new ArrayList<Integer>();
		private final ArrayList<String> rowLabels1 = new ArrayList<String>();
		private final ArrayList<String> rowLabels2 = new ArrayList<String>();
		/**
		 * Stays null if the request or the lookup of "model_name" or "model_data" fails;
		 * onPostExecute then keeps the old mda.
		 */
		private ArrayList<ModelDataObject> rowModels;
		
	    public GetModelDataTask(Context context) {
            super(context);
        }
         
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(UrlBuilder... params) {
			
			// These are reset before each fetch so that a refresh replaces the previous flags
			// instead of adding to them; the rows are built in this task's own lists.
			hasWind = false;
			hasGust = false;
			hasSky = false;
			hasTemp = false; 
			hasWaves = false;
			hasPrec = false;
			hasCloud = false;
			hasPres = false;
			// The table view is rebuilt in onPostExecute through setupForecastView.
			ftd = null;
			
			try {
				JSONObject respObj = super.doInBackground(params);
				// "model_name" and "model_data" are required; either one missing throws
				// JSONException, which is printed. If a later row fails to parse, the rows parsed
				// before it are kept.
				String modelName = respObj.getString("model_name");
				JSONArray modelRunArr = respObj.getJSONArray("model_data");
				
				// The previous rows are released in onPostExecute, on the UI thread.

				
				rowModels = new ArrayList<ModelDataObject>();
				
				for (int i = 0; i < modelRunArr.length(); i++) {
					
					JSONObject modelRun = modelRunArr.getJSONObject(i);
				
					ModelDataObject m = new ModelDataObject();
				
					// Missing fields get sentinels that the flag tests below depend on: -1 for
					// most measurements, -100 for temperature, and 0 for position, wind direction
					// and run id. The local run time is read from "model_time_local".
					m.setCloud_cover(modelRun.optDouble("cloud_cover", -1));
					m.setLatitude(modelRun.optDouble("lat", 0));
					m.setLongitude(modelRun.optDouble("lon", 0));
					m.setMax_wind_speed(modelRun.optDouble("max_wind_speed", -1));
					m.setModel_id(modelRun.optInt("model_id", -1));
					m.setModel_name(modelName);
					m.setModel_run_id(modelRun.optInt("model_run_id", 0));
					m.setModel_run_name(modelRun.optString("model_run_name", ""));
					m.setModel_run_time_local(modelRun.optString("model_time_local", ""));
					m.setModel_run_time_utc(modelRun.optString("model_run_time_utc", ""));
					m.setPrecip_type(modelRun.optString("precip_type", ""));
					m.setPressure(modelRun.optDouble("pres", -1));
					m.setRelative_humidity(modelRun.optDouble("relative_humidity", -1));
					m.setTemperature(modelRun.optDouble("temp", -100));
					m.setTotal_precip(modelRun.optDouble("total_precip", -1));
					m.setWave_dir(modelRun.optInt("wave_direction", -1));
					m.setWave_height(modelRun.optDouble("wave_height", -1));
					m.setWave_period(modelRun.optDouble("wave_period", -1));
					m.setWind_dir(modelRun.optInt("wind_dir", 0));
					m.setWind_dir_text(modelRun.optString("wind_dir_txt", ""));
					m.setWind_gust(modelRun.optDouble("wind_gust", -1));
					m.setWind_speed(modelRun.optDouble("wind_speed", -1));
					
					if (rowModels != null)
						rowModels.add(m);
					
					// A value counts as present with different thresholds. Wind, gust and waves
					// need a value above 0, so a forecast with only calm rows (wind 0) hides the
					// wind row. Temperature needs more than -100, so -5 counts. Precipitation,
					// cloud and pressure count from 0 upward.
					if (m.getWind_speed() > 0) {
						hasWind = true;
					}
					if (m.getWind_gust() > 0) {
						hasGust = true;
					}
					// The sky row is shown if any row has a precipitation type or a cloud cover
					// above 0.
					if (!m.getPrecip_type().equalsIgnoreCase("") || m.getCloud_cover() > 0) {
						hasSky = true;
					}
					if (m.getTemperature() > -100) {
						hasTemp = true;
					}
					if (m.getWave_dir() > 0 || m.getWave_height() > 0 || m.getWave_period() > 0) {
						hasWaves = true;
					}
					if (m.getTotal_precip() >= 0) {
						hasPrec = true;
					}
					if (m.getCloud_cover() >= 0) {
						hasCloud = true;
					}
					if (m.getPressure() >= 0) {
						hasPres = true;
					}
					// Each row's header sits at i * 30 dp converted to pixels; with a density of
					// 2.0, row 3 starts at 180 px. The positions grow with i, so their natural
					// order is also insertion order.
					float density = CalvaRixApplication.getInstance().getResources().getDisplayMetrics().density;

					
					//Add header here
					rowHeaders.add((int) (i * 30 * density));
					
					// Locks on the shared static formatter because several of these tasks can run
					// at once on the thread pool executor.
					synchronized (sdfToDate) {
					try {
						// The first caption is " name\n date" and the second is " date". On a
						// parse failure "" is added instead, so both caption lists stay the same
						// length as rowHeaders.
						rowLabels1.add(" " + m.getModel_name() + "\n " + sdfToString.format(sdfToDate.parse(m.getModel_run_time_local())));
					} catch (ParseException e) {
						e.printStackTrace();
						rowLabels1.add("");
					}
					try {
						rowLabels2.add(" " + sdfToString.format(sdfToDate.parse(m.getModel_run_time_local())));
					} catch (ParseException e) {
						e.printStackTrace();
						rowLabels2.add("");
					}
					}
				
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		
		}
		
		/**
		 * Runs on the UI thread, so replacing the shared lists here cannot race with
		 * onScrollChanged.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			
			try {
				
				// clear() and addAll() keep the same list objects, and onScrollChanged keeps
				// reading these lists.
				forecastHeaders.clear();
				forecastHeaders.addAll(rowHeaders);
				forecastHeaderLabels1.clear();
				forecastHeaderLabels1.addAll(rowLabels1);
				forecastHeaderLabels2.clear();
				forecastHeaderLabels2.addAll(rowLabels2);
				if (rowModels != null) {
					if (mda != null) {
						mda.clear();
					}
					mda = rowModels;
				}
				
				//Reset table
				float density = getResources().getDisplayMetrics().density;
				
				// Called after mda is replaced, so the new table is built from the new rows.
				setupForecastView();
				
				forecastTableAxisHeaderLabel1.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = forecastTableAxisHeaderLabel1.getLayoutParams();
				// Heights are given in dp and converted to pixels: 30 dp at a density of 1.5 is 45
				// px. The header row and both hour rows are always shown.
				params.height = (int) (30 * density);
				
				forecastTableAxisHour1Label.setVisibility(View.VISIBLE);
				params = forecastTableAxisHour1Label.getLayoutParams();
				params.height = (int) (30 * density);
				
				forecastTableAxisHour2Label.setVisibility(View.VISIBLE);
				params = forecastTableAxisHour2Label.getLayoutParams();
				params.height = (int) (30 * density);
				
				if (hasWind) {
					forecastTableAxisWindLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisWindLabel.getLayoutParams();
					params.height= (int) (100 * density);
				}
				else {
					forecastTableAxisWindLabel.setVisibility(View.GONE);
				}
				
				if (hasGust) {
					forecastTableAxisWindGustLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisWindGustLabel.getLayoutParams();
					params.height = (int) (30 * density);
				}
				else {
					forecastTableAxisWindGustLabel.setVisibility(View.GONE);
				}
				
				if (hasSky) {
					forecastTableAxisSkyLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisSkyLabel.getLayoutParams();
					params.height = (int) (30 * density);
				}
				else {
					forecastTableAxisSkyLabel.setVisibility(View.GONE);
				}
				
				if (hasTemp) {
					forecastTableAxisTempLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisTempLabel.getLayoutParams();
					params.height = (int) (30 * density);
				}
				else {
					forecastTableAxisTempLabel.setVisibility(View.GONE);
				}		
				
				if (hasWaves) {
					forecastTableAxisWaveHeightLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisWaveHeightLabel.getLayoutParams();
					params.height = (int) (100 * density);
					
					forecastTableAxisWavePeriodLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisWavePeriodLabel.getLayoutParams();
					params.height = (int) (30 * density);
				}
				else {
					forecastTableAxisWaveHeightLabel.setVisibility(View.GONE);
					forecastTableAxisWavePeriodLabel.setVisibility(View.GONE);
				}
				
				// Format 1 ("Advanced") adds the run, precipitation, cloud and pressure rows, each
				// still subject to its presence flag; any other value hides all four.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				Log.d("CalvaRix", prefs.getInt("model_format_pref", 0)+"");
				if (prefs.getInt("model_format_pref", 0) == 1) {
					forecastTableAxisRunLabel.setVisibility(View.VISIBLE);
					params = forecastTableAxisRunLabel.getLayoutParams();
					params.height = (int) (30 * density);
					
					if (hasPrec) {
						forecastTableAxisPrecLabel.setVisibility(View.VISIBLE);
						params = forecastTableAxisPrecLabel.getLayoutParams();
						params.height = (int) (80 * density);
					}
					else {
						forecastTableAxisPrecLabel.setVisibility(View.GONE);
					}
					if (hasCloud) {
						forecastTableAxisCloudLabel.setVisibility(View.VISIBLE);
						params = forecastTableAxisCloudLabel.getLayoutParams();
						params.height = (int) (30 * density);
					}
					else {
						forecastTableAxisCloudLabel.setVisibility(View.GONE);
					}
					if (hasPres) {
						forecastTableAxisPresLabel.setVisibility(View.VISIBLE);
						params = forecastTableAxisPresLabel.getLayoutParams();
						params.height = (int) (60 * density);
					}
					else {
						forecastTableAxisPresLabel.setVisibility(View.GONE);
					}			
				}
				else {
					forecastTableAxisPrecLabel.setVisibility(View.GONE);
					forecastTableAxisCloudLabel.setVisibility(View.GONE);
					forecastTableAxisPresLabel.setVisibility(View.GONE);
					forecastTableAxisRunLabel.setVisibility(View.GONE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// Hidden in a separate block so the spinner goes away even when the table setup above
			// threw.
			try {	
				if (progress != null)
					progress.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The captions and menu icon appear only when the load produced at least one row; both
			// captions start with row 0.
			if (forecastHeaderLabels1.size() != 0 && forecastHeaderLabels2.size() != 0) {
				textViewHeader.setText(forecastHeaderLabels1.get(0).toString());
				textViewFooter.setText(forecastHeaderLabels2.get(0).toString());
				textViewHeader.setVisibility(View.VISIBLE);
				textViewFooter.setVisibility(View.VISIBLE);
		        showMore.setVisibility(View.VISIBLE);
			}
	
		}
	}
	
	/**
	 * Uses the spot endpoint for TYPE_ID, which requires spot to be loaded already, and the
	 * lat/lon endpoint otherwise. It then adds the three unit parameters and the model id.
	 */
	private UrlBuilder getModelDataUri(String speedUnit, String tempUnit, String distanceUnit, String modelId){
		Log.d("CalvaRix", speedUnit + "-" + distanceUnit + "-" + distanceUnit);
		UrlBuilder urlBuilder;
		
		if (type == TYPE_ID) {
			urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/model/getModelDataBySpot");
			// saved spot
			if (spot.getType() == 101) {
				urlBuilder.addParameter("fav_spot_id", spot.getSpotId());
			}
			else {
				urlBuilder.addParameter("spot_id", spot.getSpotId());
			}
		}
		else {
			urlBuilder = new UrlBuilder(getActivity(), "/wxengine/rest/model/getModelDataByLatLon");
			urlBuilder.addParameter("lat", lat);
			urlBuilder.addParameter("lon", lon);
		}
		
		urlBuilder.addParameter("units_wind", speedUnit);
		urlBuilder.addParameter("units_temp", tempUnit);
		urlBuilder.addParameter("units_distance", distanceUnit);
		urlBuilder.addParameter("model_id", modelId);

		return urlBuilder;
		
	}
	
	/**
	 * Compares only the id at index 0 and ignores case; empty entries are skipped. For example,
	 * ["12", "X"] matches "12".
	 */
	private boolean containsPreferredModel(ArrayList<ArrayList<String>> availableModels, String model_id) {
		for (ArrayList<String> model_pairs : availableModels) {
			if (!model_pairs.isEmpty()) {
			    
			    // only check model_id
				if (model_pairs.get(0).equalsIgnoreCase(model_id)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Falls back to the server's default model before starting GetModelDataTask. For example, with
	 * models "3" and "7" available and "5" saved, "-1" is sent.
	 */
	private void refreshModelData(String modelId) {
		
		// if model does not exist in available list of models, then send the default model id -1
		if (!containsPreferredModel(availableModels, modelId)) {
			modelId = "-1";
		}
		
		// This Request is used only to read the current unit preferences and is never executed.
		Request request = new Request(getActivity());
		UrlBuilder urlBuilder = getModelDataUri(request.getSpeedUnit(), request.getTemperatureUnit(), request.getDistanceUnit(), modelId);
		GetModelDataTask task = new GetModelDataTask(getActivity());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
		
	}
	
	/**
	 * Replaces the table's only child with a new ForecastTableView over the current mda and makes
	 * the scroll area visible.
	 */
	private void setupForecastView() {
		ftd = null;
		ftd = new ForecastTableView(getActivity(), mda);
		
		forecastTableScrollView.setVisibility(View.VISIBLE);
		scrollingForecastTable.setVisibility(View.VISIBLE);
		scrollingForecastTable.removeAllViews();
		scrollingForecastTable.addView(ftd);
	}
	
	/**
	 * Only the horizontal offset matters; the captions follow the row whose header position is
	 * nearest to x.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		textViewHeader.setText(topHeaderValue(x, forecastHeaders));
		textViewFooter.setText(bottomFooterValue(x, forecastHeaders));
	}
	
	/**
	 * pixels is forecastHeaders. getNearestNumber reorders it by distance, and the natural sort
	 * puts it back in ascending order, which is also row order, so indexOf gives the matching
	 * caption index. For example, with [0, 60, 120] and x = 70, the nearest is 60, which is at
	 * index 1, so the second caption is returned.
	 */
	public String topHeaderValue(int xValue, ArrayList<Integer> pixels) {
		int topHeaderPixel = getNearestNumber(xValue, pixels);
		Collections.sort(pixels);
		return forecastHeaderLabels1.get(forecastHeaders.indexOf(topHeaderPixel));
	}
	
	/**
	 * Same lookup as topHeaderValue, but it reads the footer captions; it also depends on the list
	 * being sorted back into ascending order.
	 */
	public String bottomFooterValue(int xValue, ArrayList<Integer> pixels) {
		int bottomFooterPixel = getNearestNumber(xValue, pixels);
		Collections.sort(pixels);
		return forecastHeaderLabels2.get(forecastHeaders.indexOf(bottomFooterPixel));
	}
	
	
	/*
	 * Sorts the list by distance to xValue and returns the closest value, or 0 if the list is empty.
	 */
	public int getNearestNumber(final int xValue, ArrayList<Integer> pixelList) {
		// Sorts the caller's list in place by squared distance to xValue. The sort is stable, so
		// on a tie the entry that came first wins: with [0, 60] and x = 30, both distances are 900
		// and 0 is returned.
		Collections.sort(pixelList, new Comparator<Integer>() {
            public int compare(final Integer arg0, final Integer arg1) {
                return (arg0-xValue)*(arg0-xValue) - (arg1-xValue)*(arg1-xValue);
            }
        });
		
		if (pixelList.isEmpty()) return 0;
		
		return pixelList.get(0);
	}
	
    /**
     * Not used by this fragment.
     */
    @Override
    public void onInfoLoaded(double[] info) {}

}
