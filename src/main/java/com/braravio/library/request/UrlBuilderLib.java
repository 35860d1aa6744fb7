/*
 * Builds the request addresses used by the request tasks: one shared instance turns an endpoint
 * path and a map of parameters into a full URL string. getUrl targets the API host. After the
 * caller's own parameters it adds a device-derived uid, the response format, the api key, an API
 * version and, when one is present, the session token. getUrlExt targets the web host and adds
 * only the caller's parameters. The PATH constants name the endpoints that callers pass as path.
 */
package com.braravio.library.request;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds no per-call state. Both builders work only from their arguments, Build fields and fixed
 * hosts, so one instance serves every task.
 */
public class UrlBuilderLib {
		
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static UrlBuilderLib instance = new UrlBuilderLib();
	
    /**
     * Constructor (private to prevent instantiation)
     */
  private UrlBuilderLib() {
  }

  /**
   * Static 'instance' method
   */
  public static UrlBuilderLib getInstance( ) {
      return instance;
  }

	
	// Define paths available to the library
	
	// Common
	
	public static final String PATH_LOG = "/wxengine/rest/log/addMessage";
	
	// Common - Ad Banner
	public static final String PATH_GET_AD = "/wxengine/rest/ad/getBannerAd";
	
	// Alerts	
	public static final String PATH_REGISTER_DEVICE = "/wxengine/rest/alert/registerAndroidToken";
	/**
	 * Alert endpoints; UnregisterAndroidTokenRequest uses PATH_UNREGISTER_DEVICE and
	 * UpdateAlertRequest uses PATH_UPDATE_ALERT.
	 */
	public static final String PATH_UNREGISTER_DEVICE = "/wxengine/rest/alert/unregisterAndroidToken";
	public static final String PATH_GET_ALERT_DEVICES = "/wxengine/rest/alert/getAlertDevices";
	public static final String PATH_ADD_ALERT = "/wxengine/rest/alert/addAlert";
	public static final String PATH_DELETE_ALERT = "/wxengine/rest/alert/deleteAlert";
	public static final String PATH_CHANGE_ALERT_STATUS = "/wxengine/rest/alert/changeAlertStatus";
	public static final String PATH_GET_ALERTS = "/wxengine/rest/alert/getAlerts";
	public static final String PATH_GET_ALERT_HISTORY = "/wxengine/rest/alert/getAlertHistory";
	public static final String PATH_UPDATE_ALERT = "/wxengine/rest/alert/updateAlert";	
	
	// Common - Session
	public static final String PATH_GET_TOKEN = "/wxengine/rest/session/getToken";
	public static final String PATH_CHECK_TOKEN = "/wxengine/rest/session/checkToken";
	public static final String PATH_PURGE_TOKEN = "/wxengine/rest/session/purgeToken";
	
	// Common - Common
	public static final String PATH_GET_PRIMARY_ACTIVITIES = "/wxengine/rest/common/getPrimaryActivityList";
		
	// Common - Member
	public static final String PATH_GET_MEMBERSHIP_FEATURES = "/wxengine/rest/member/getProducts";
	public static final String PATH_ADD_MEMBER = "/wxengine/rest/member/addMember";
	
	// Common - Spots
	public static final String PATH_GET_SPOT_BY_SEARCH = "/wxengine/rest/spot/getSpotSetBySearch";
	/**
	 * Spot set endpoints; SpotSetRequest picks one by its mode argument, and modes 3 and 6 both
	 * use the lat/lon path.
	 */
	public static final String PATH_GET_SPOT_BY_LATLON = "/wxengine/rest/spot/getSpotSetByLatLon";
	public static final String PATH_GET_SPOT_BY_ZOOMLEVEL = "/wxengine/rest/spot/getSpotSetByZoomLevel";
	public static final String PATH_GET_SPOT_BY_LIST = "/wxengine/rest/spot/getSpotSetByList";
	public static final String PATH_GET_SPOT_BY_PROFILE = "/wxengine/rest/spot/getSpotSetByProfile";
	
	// Common - Profiles	
	public static final String PATH_LIST_PROFILES = "/wxengine/rest/profile/getProfiles";
	public static final String PATH_ADD_PROFILE = "/wxengine/rest/profile/addProfile";
	public static final String PATH_REMOVE_PROFILE = "/wxengine/rest/profile/deleteProfile";
	public static final String PATH_UPDATE_PROFILE = "/wxengine/rest/profile/updateProfile";
	public static final String PATH_ADD_CONTAINER_TO_PROFILE = "/wxengine/rest/profile/addContainerToProfile";
	public static final String PATH_REMOVE_CONTAINER_FROM_PROFILE = "/wxengine/rest/profile/removeContainerFromProfile";
	public static final String PATH_ADD_FAVORITE = "/wxengine/rest/profile/addSpotToProfile";
	public static final String PATH_REMOVE_FAVORITE = "/wxengine/rest/profile/removeSpotFromProfile";
	
	// Common - Forecasts	
	public static final String PATH_GET_OPERATIONAL_FORECAST = "/wxengine/rest/forecast/getOperationalForecast";
	public static final String PATH_GET_GRAPH = "/wxengine/rest/graph/getGraph";
	public static final String PATH_GET_AVAILABLE_OPERATIONAL_FORECASTS = "/wxengine/rest/forecast/getAvailableOperationalForecasts";
	
	// Common - Tides	
	public static final String PATH_GET_TIDE_DATA_BY_STATION = "/cgi-bin/tideJSON";
	
	// Common - Models
	public static final String PATH_GET_AVAILABLE_MODELS_BY_SPOT = "/wxengine/rest/model/getAvailableModelsBySpot";
	public static final String PATH_GET_AVAILABLE_MODELS_BY_AREA = "/wxengine/rest/model/getAvailableModelsByArea";
	public static final String PATH_GET_AVAILABLE_MODELS_BY_LATLON = "/wxengine/rest/model/getAvailableModelsByLatLon";
	public static final String PATH_GET_MODEL_DATA_BY_SPOT = "/wxengine/rest/model/getModelDataBySpot";
	public static final String PATH_GET_MODEL_DATA_BY_LATLON = "/wxengine/rest/model/getModelDataByLatLon";

	// -----------------------------------------------------
	// Get WxEngine URL
	// -----------------------------------------------------	
	public String getUrl(Context context, String path, String apiKey, String token, Map<String, String> parameters) {

		// The token value itself is not logged
		Log.d("UrlBuilder", "token=" + (token == null || token.length() == 0 ? "none" : "***"));
		
		// Create Unique User Id
		String uid = "35"
	       + Build.BOARD.length()%10 +
	       Build.BRAND.length()%10 +
	       Build.CPU_ABI.length()%10 +
	       Build.DEVICE.length()%10 +
	       Build.DISPLAY.length()%10 +
	       Build.HOST.length()%10 +
	       Build.ID.length()%10 +
	       Build.MANUFACTURER.length()%10 +
	       Build.MODEL.length()%10 +
	       Build.PRODUCT.length()%10 +
	       Build.TAGS.length()%10 +
	       Build.TYPE.length()%10 +
	       Build.USER.length()%10 ; //13 digits	
	    
		// Initialize variables
		String wxEngineServer = "https://api.forecastservice.example";
	    // Keeps the caller's key unchanged; it is appended as wf_apikey below.
	    String wxEngineApiKey = "";
	    wxEngineApiKey = apiKey;
	    
	    // The uid built above is "35" plus one digit per Build field, each being that field's
	    // length mod 10, which gives 15 characters. For example, a BRAND of length 6 contributes 6
	    // and a MODEL of length 12 contributes 2. The same device yields the same uid on every
	    // call.
	    Uri.Builder builder = Uri.parse(wxEngineServer).buildUpon();
	    // Replaces the base address's path with the endpoint while the host stays fixed.
	    builder.path(path);

	    // A null map is allowed and simply adds no caller parameters.
	    if (parameters != null) {
	       Set<Entry<String, String>> s = parameters.entrySet();
	       Iterator<Entry<String, String>> it = s.iterator();

	       // Entries come out in HashMap iteration order, so the order of caller parameters in the
	       // query is not fixed. appendQueryParameter percent-encodes each key and value.
	       while(it.hasNext()){
	            Map.Entry<String, String> m =(Map.Entry<String, String>)it.next();
	            System.out.println(m.getKey() + " = " + m.getValue());
	            builder.appendQueryParameter(m.getKey(), m.getValue());
	       }
	    }
	    
	    // Append other key value pairs
	    builder.appendQueryParameter("uid", uid);
	    // The fixed parameters follow the caller's, so a caller key such as format would appear
	    // twice rather than be replaced.
	    builder.appendQueryParameter("format", "json");	    
	    builder.appendQueryParameter("wf_apikey", wxEngineApiKey);
	    builder.appendQueryParameter("v", "1.3");
	    
	    // The token is added only when it is non-empty, so an empty token sends no wf_token
	    // parameter.
	    if (token.length() > 0) {
		    builder.appendQueryParameter("wf_token", token);	    	
	    }
	    
	    // Example: PATH_UPDATE_PROFILE with profile_id 7 gives the API host plus
	    // /wxengine/rest/profile/updateProfile?profile_id=7&uid=…&format=json&wf_apikey=…&v=1.3,
	    // and with a token it also ends in &wf_token=….
	    return builder.build().toString();
		
	}
	
	// -----------------------------------------------------
	// Get URL
	// -----------------------------------------------------
	public String getUrlExt(Context context, String path, Map<String, String> parameters) {
	
		// Initialize variables
		String wxEngineServer = "https://web.forecastservice.example";
	    
	    // Unlike getUrl, this targets the web host and adds no uid, format, api key, version or
	    // token, so the result carries only the caller's parameters.
	    Uri.Builder builder = Uri.parse(wxEngineServer).buildUpon();
	    builder.path(path);
	    
	    // Null parameters give the bare path. Otherwise entries are appended in HashMap iteration
	    // order, and each one is percent-encoded.
	    if (parameters != null) {
	        Set<Entry<String, String>> s = parameters.entrySet();
	        Iterator<Entry<String, String>> it = s.iterator();
	
		    while(it.hasNext()){
		         Map.Entry<String, String> m =(Map.Entry<String, String>)it.next();
		         
		         System.out.println(m.getKey() + " = " + m.getValue());
		         builder.appendQueryParameter(m.getKey(), m.getValue());
		    }
	    }
	    
	    return builder.build().toString();
	
	}
	
}
