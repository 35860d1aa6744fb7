package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.Observation;
import com.braravio.library.data.Spot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one spot-set query off the UI thread. params[0] is the api key, params[1] the token,
 * params[2] picks the query mode ("1" to "6"), and the mode's own values follow from params[3].
 * The handler gets a Message whose what is the status code and whose obj is the list
 * ["SpotSetRequest", spots].
 */
public class SpotSetRequest extends AsyncTask<String, Void, String> {

	// 	 Private Variables
	protected Context context;
	private Handler handler;
	private String token = "";
	private int statusCode = 0;
	private String apiKey = "";
	
    // Spot data
    private Spot spot;
    /**
     * One list per request, and this same list object is what gets handed to the handler.
     */
    private List<Spot> spotList = new ArrayList<Spot>();
    private Observation observation;
    
    // List of objects for return data (String- request name, List- Spot objects)
    private List resultObject = new ArrayList();
    
    // JSON node names
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE = "status_code";
	
	private static final String TAG_SPOT_UPGRADE_AVAILABLE = "upgrade_available";
	
    private static final String	TAG_SPOT_ID	= "spot_id";
	private static final String	TAG_SPOT_NAME	= "name";
	private static final String	TAG_SPOT_TYPE	= "type";
	private static final String	TAG_SPOT_STATUS	= "spot_status";
	private static final String	TAG_SPOT_DISTANCE	= "distance";
	private static final String	TAG_SPOT_LATITUDE	= "lat";
	private static final String	TAG_SPOT_LONGITUDE	= "lon";
	private static final String	TAG_SPOT_PROVIDER	= "provider";
	private static final String	TAG_SPOT_REGION_ID	= "region_id";
	private static final String	TAG_SPOT_IS_FAVORITE	= "is_favorite";
	private static final String	TAG_SPOT_FAV_SORT_ORDER	= "fav_sort_order";
	private static final String	TAG_SPOT_WIND_ALERT_EXISTS	= "wind_alert_exists";
	private static final String	TAG_SPOT_WIND_ALERT_ACTIVE	= "wind_alert_active";
	private static final String	TAG_SPOT_RANK	= "spot_rank";
	private static final String	TAG_SPOT_STATUS_MESSAGE	= "status_message";
	private static final String	TAG_SPOT_MESSAGE	= "spot_message";
	private static final String	TAG_SPOT_SOURCE_MESSAGE	= "source_message";
	private static final String	TAG_SPOT_CURRENT_LOCAL_TIME	= "current_time_local";
	private static final String	TAG_SPOT_FAV_SPOT_ID	= "fav_spot_id";
	private static final String	TAG_SPOT_TIMESTAMP	= "timestamp";
	private static final String	TAG_SPOT_AIR_TEMP	= "atemp";
	private static final String	TAG_SPOT_WATER_TEMP	= "wtemp";
	private static final String	TAG_SPOT_PRESSURE	= "pres";
	private static final String	TAG_SPOT_WAVE_HEIGHT	= "wave_height";
	private static final String	TAG_SPOT_WAVE_PERIOD	= "wave_period";
	private static final String	TAG_SPOT_WIND_AVG	= "avg";
	private static final String	TAG_SPOT_WIND_LULL	= "lull";
	private static final String	TAG_SPOT_WIND_GUST	= "gust";
	private static final String	TAG_SPOT_WIND_DIR	= "dir";
	private static final String	TAG_SPOT_WIND_DIR_TEXT	= "dir_text";
	private static final String	TAG_SPOT_WIND_DESC	= "wind_desc";	 
    
	// Constructor
	public SpotSetRequest(Context context, Handler handler) {

		this.context = context;
		this.handler = handler;

	}
	
	/**
	 * Runs on the UI thread before doInBackground, emptying this request's list so it starts
	 * with no spots.
	 */
	protected void onPreExecute(){
		
		// Clear out the list of spots
		spotList.clear();
		
	}

	protected void onPostExecute(String result) {
		
		Message msg = new Message();
		msg.what = statusCode;
		// resultObject belongs to this request, so no other request clears or refills the
		// object the handler received.
		resultObject.clear();
		resultObject.add("SpotSetRequest");
		resultObject.add(spotList);
		msg.obj = resultObject;
		// Requires a non-null handler. Runs even when doInBackground returned null.
		handler.sendMessage(msg);		
		
	}

	protected String doInBackground(String... params) {
		
		//	Initialize variables
		String urlParameterList = "";
		// Index of the mode selector; mode-specific values start one past it.
		int argoffset = 2;
		
		apiKey = params[0];
		token = params[1];
		    
		HashMap<String, String> urlParameterMap = new HashMap<String, String>();
		
		// Check if wxEngine is being called to search by name
		if(params[argoffset].equalsIgnoreCase("1")) {
			// Mode "1": params[3] is the search text.
			urlParameterMap.put("search", params[argoffset + 1]);
			
			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_SEARCH, apiKey, token, urlParameterMap);
						
		}
		// Check if wxEngine is being called to search by profile
		else if(params[argoffset].equalsIgnoreCase("5")) {
			// Mode "5": params[3] is the profile id.
			urlParameterMap.put("profile_id", params[argoffset + 1]);
			
			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_PROFILE, apiKey, token, urlParameterMap);
						
		}
		// Check if wxEngine is being called to search by latlon
		else if(params[argoffset].equalsIgnoreCase("3")) {
			// Mode "3": params[3] is latitude and params[4] longitude.
			urlParameterMap.put("lat", params[argoffset + 1]);
			urlParameterMap.put("lon", params[argoffset + 2]);

			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_LATLON, apiKey, token, urlParameterMap);
			
		}
		// Check if wxEngine is being called to search by zoom level
		else if(params[argoffset].equalsIgnoreCase("2")) {
			// Mode "2" reads seven values, params[3] to params[9], so params must hold at least 10
			// strings.
			urlParameterMap.put("lat_min", params[argoffset + 1]);
			urlParameterMap.put("lat_max", params[argoffset + 2]);
			urlParameterMap.put("lon_min", params[argoffset + 3]);
			urlParameterMap.put("lon_max", params[argoffset + 4]);
			urlParameterMap.put("zoom", params[argoffset + 5]);
			urlParameterMap.put("marker_h", params[argoffset + 6]);
			urlParameterMap.put("marker_w", params[argoffset + 7]);
			
			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_ZOOMLEVEL, apiKey,token, urlParameterMap);
			
		}
		// Check if wxEngine is being called to search by favorite list
		else if(params[argoffset].equalsIgnoreCase("4")) {
		    
			// Mode "4": params[3] is passed unchanged as spot_list.
			urlParameterMap.put("spot_list", params[argoffset + 1]);
			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_LIST, apiKey, token, urlParameterMap);
			
		}
		// Search by latlon, filtered by spot type and sorted by distance
		else if(params[argoffset].equalsIgnoreCase("6")) {
		    
			urlParameterMap.put("lat", params[argoffset + 1]);
			urlParameterMap.put("lon", params[argoffset + 2]);
			// Mode "6" uses the lat/lon path like mode "3", but fixes spot_types, sort and
			// search_dist instead of taking them from params.
			urlParameterMap.put("spot_types", "10");
			urlParameterMap.put("sort", "distance");
			urlParameterMap.put("search_dist", "50");
			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_LATLON, apiKey, token, urlParameterMap);
			
		}
		else {
			// Any other selector falls back to a name search and still reads params[3].
			urlParameterMap.put("search", params[argoffset + 1]);
			
			urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_GET_SPOT_BY_SEARCH, apiKey, token, urlParameterMap);
		}
		
		// Log only the address without the query, which carries the api key and token
		Log.d("SpotSetRequest",urlParameterList.split("\\?")[0]);
			       
		// Making a request to url and getting response
		
		try {
			
			JSONObject json = RequestUtilities.getJSONfromURL(urlParameterList);
			
			// With no response, statusCode keeps its initial 0, and onPostExecute still posts that
			// 0 with an empty list.
			if (json == null) {
				return null;
			}
			
	        // Getting status node
			statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
			
	        // Getting data arrays
			JSONArray jsonValuesArray = json.getJSONArray("data_values");	        
			// The response is columnar: data_names is one header row and each entry of data_values
			// is a row in the same order. For example, names ["spot_id","name"] and row
			// [42,"Pier"] become {"spot_id":42,"name":"Pier"}.
			JSONArray jsonNamesArray = json.getJSONArray("data_names");
			
	        // Need this format to pass to java.util.Date for the time zone
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	        
	        // looping through All array elements
	        for(int i = 0; i < jsonValuesArray.length(); i++){

	            // Returns the json object located at the specified index in this array
	            JSONArray jsonArrayData = jsonValuesArray.getJSONArray(i);	
	            
	            // Convert array into json object
	            JSONObject jsonSingleObject = jsonArrayData.toJSONObject(jsonNamesArray);
	            
	            // Create spot object
	        	spot = new Spot();
                // The opt getters never throw. A missing key gives 0 from optInt, NaN from
                // optDouble and "" from optString, so absent fields show up as those values.
                spot.setSpotId(jsonSingleObject.optInt(TAG_SPOT_ID));
                spot.setName(jsonSingleObject.optString(TAG_SPOT_NAME));
                spot.setSpotType(jsonSingleObject.optInt(TAG_SPOT_TYPE));
                spot.setSpotStatus(jsonSingleObject.optInt(TAG_SPOT_STATUS));
                spot.setDistance(jsonSingleObject.optDouble(TAG_SPOT_DISTANCE));
                spot.setLatitude(jsonSingleObject.optDouble(TAG_SPOT_LATITUDE));
                spot.setLongitude(jsonSingleObject.optDouble(TAG_SPOT_LONGITUDE));
                spot.setSpotProvider(jsonSingleObject.optInt(TAG_SPOT_PROVIDER));
                spot.setRegionId(jsonSingleObject.optInt(TAG_SPOT_REGION_ID));
                // Accepts either a JSON boolean or a string. Only "true", in any case, gives true;
                // a missing key or any other text gives false.
                spot.setUpgradeAvailable(Boolean.parseBoolean(jsonSingleObject.optString(TAG_SPOT_UPGRADE_AVAILABLE)));
                spot.setFavorite(Boolean.parseBoolean(jsonSingleObject.optString(TAG_SPOT_IS_FAVORITE)));                
                spot.setFavSortOrder(jsonSingleObject.optInt(TAG_SPOT_FAV_SORT_ORDER));
                spot.setCalvaRixExists(Boolean.parseBoolean(jsonSingleObject.optString(TAG_SPOT_WIND_ALERT_EXISTS)));
                spot.setCalvaRixActive(Boolean.parseBoolean(jsonSingleObject.optString(TAG_SPOT_WIND_ALERT_ACTIVE)));
                spot.setSpotRank(jsonSingleObject.optInt(TAG_SPOT_RANK));
                spot.setSpotStatusMessage(jsonSingleObject.optString(TAG_SPOT_STATUS_MESSAGE));
                spot.setSpotMessage(jsonSingleObject.optString(TAG_SPOT_MESSAGE));
                spot.setSourceMessage(jsonSingleObject.optString(TAG_SPOT_SOURCE_MESSAGE));

                try {
                	// The pattern needs a numeric zone offset such as "-0700" right after the
                	// seconds. Missing or unparseable text leaves the time unset rather than
                	// failing the spot.
                	spot.setCurrentLocalTime(sdf.parse(jsonSingleObject.optString(TAG_SPOT_CURRENT_LOCAL_TIME)));
                }
                catch (ParseException e) { }
                
                spot.setFavSpotId(jsonSingleObject.optInt(TAG_SPOT_FAV_SPOT_ID));
	            
	            // Create observation object
        		observation = new Observation();
	            observation.setAirTemp(jsonSingleObject.optDouble(TAG_SPOT_AIR_TEMP));
	            observation.setPressure(jsonSingleObject.optDouble(TAG_SPOT_PRESSURE));
	            
                try {
                	// Same rule as the local time: a bad timestamp is skipped and the observation
                	// is still added.
                	observation.setTimestamp(sdf.parse(jsonSingleObject.optString(TAG_SPOT_TIMESTAMP)));
                }
                catch (ParseException e) { }
                
	            observation.setWaterTemp(jsonSingleObject.optDouble(TAG_SPOT_WATER_TEMP));
	            observation.setWaveHeight(jsonSingleObject.optDouble(TAG_SPOT_WAVE_HEIGHT));
	            observation.setWavePeriod(jsonSingleObject.optInt(TAG_SPOT_WAVE_PERIOD));
	            observation.setWindAvg(jsonSingleObject.optDouble(TAG_SPOT_WIND_AVG));
	            observation.setWindLull(jsonSingleObject.optDouble(TAG_SPOT_WIND_LULL));
	            observation.setWindGust(jsonSingleObject.optDouble(TAG_SPOT_WIND_GUST));
	            observation.setWindDirection(jsonSingleObject.optInt(TAG_SPOT_WIND_DIR));
	            observation.setWindDirectionText(jsonSingleObject.optString(TAG_SPOT_WIND_DIR_TEXT));
	            observation.setWindDescriptionString(jsonSingleObject.optString(TAG_SPOT_WIND_DESC));
	            
	            // Add the observation object to the spot
	            spot.setObservation(observation);
	         
	            // Adding spot to spot list
	        	spotList.add(spot);
	        	
	    	    // Clear the observation and spot objects to make sure they start fresh
	    	    observation = null;
	    	    spot = null;
	        
	        }
		}
		catch (JSONException e) {
			// Parsing stops at the first error. Spots added before it stay in the list, and
			// statusCode keeps whatever was read, or 0 if the status node itself was missing.
			Log.e("SpotSetRequest", "Error parsing data " + e.toString());
		}		
			
		// onPostExecute reads the statusCode field and ignores this string.
		return String.valueOf(statusCode);
		
	}			
	
}
