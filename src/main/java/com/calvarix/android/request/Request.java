/*
 * Performs one HTTP GET per task on the background thread and parses the body as JSON. It records
 * the server's status code, message and raw text for subclasses, which override doInBackground,
 * call this version first and then read getStatusCode. An I/O failure gets one retry. Failed
 * parsing or a failed retry sets an error flag that onPostExecute turns into a "lostConnection"
 * broadcast. The constructor also snapshots unit, radius and sort preferences that subclasses use
 * when building requests.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Request extends AsyncTask<UrlBuilder, Integer, JSONObject> {
	
	/** Response statuses */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_INVALID_APIKEY = 1;	
	public static final int STATUS_INVALID_TOKEN = 2;	
	public static final int STATUS_NO_USERNAME = 3;
	public static final int STATUS_NO_PASSWORD = 4;		
	public static final int STATUS_INVALID_CREDS = 5;
	public static final int STATUS_NO_STATIONS = 6;
	public static final int STATUS_NO_OBSERVATIONS = 7;
	public static final int STATUS_INVALID_IP = 8;
	public static final int STATUS_INVALID_PARAMETER = 9;
	public static final int STATUS_DATA_INTEGRITY = 10;
	public static final int STATUS_INV_PWD_LENGTH = 11;
	public static final int STATUS_NO_ADS = 12;
	public static final int STATUS_TRIAL_UNAVAILABLE = 27;
	public static final int STATUS_WF_ENGINE_NA = 98;
	public static final int STATUS_UNKNOWN_ERROR = 99;
	
	
    /**
     * Stays -1 until a reply carrying a status has been parsed, so -1 means no usable answer.
     */
    private int statusCode = -1;
	private String statusMessage;
	private String rawResponse;
	
	protected Context context;
	
	public static final String NUM_PER_PAGE = "20";
	public static final String SPOT_TYPES = "1";
	protected static final String PAGE = "1";
	
	/** Settings fields */
	protected String searchRadius;
	protected String searchSortOrder;
	protected String speedUnit;
	protected String temperatureUnit;
	protected String distanceUnit;
		
	/**
	 * Reset at the start of each doInBackground run and read later on the UI thread in
	 * onPostExecute.
	 */
	private boolean errors = false;
	
	
	public Request(Context context) {
		setContext(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    this.searchRadius = prefs.getString("search_radius", "2");
	    this.speedUnit = prefs.getString("wind_speed_unit", "kph");
	    this.distanceUnit = prefs.getString("distance_unit", "km");
	    this.temperatureUnit = prefs.getString("temperature_unit", "C");
	    // Integer.parseInt throws NumberFormatException if the stored value isn't numeric. A
	    // number outside 1 to 5 matches no case and leaves searchSortOrder null.
	    switch (Integer.parseInt(prefs.getString("sort_order_search", "5"))) {
	    case 1: 
	    	this.searchSortOrder = "distance";
	    	break;
	    case 2:
	    	this.searchSortOrder = "name";
	    	break;
	    case 3:
	    	this.searchSortOrder = "provider";
	    	break;
	    case 4:
	    	this.searchSortOrder = "rank";
	    	break;
	    case 5:
	    	this.searchSortOrder = "wind_speed";
	    	break;
	    }
	}
	
	/**
	 * Reads the stream line by line and appends "\n" after each line, so non-empty text always
	 * ends with a newline. On an IOException it logs and returns what was read so far. The stream
	 * is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) {
        
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e("CalvaRix", "Problem while reading input stream!", e);	
        } finally {                                                             
            try {
                is.close();
            } catch (IOException e) {
                Log.e("CalvaRix", "Unable to close connection!", e);
            }
        }
        return sb.toString();
    }

	@Override
	protected JSONObject doInBackground(UrlBuilder... request) {
        
		// Only request[0] is used, and any further builders are ignored.
		errors = false;
		HttpClient client = new DefaultHttpClient();

        // Encodes literal plus signs so the server doesn't read them as spaces. For example, "a+b"
        // in a query becomes "a%2Bb".
        String temp = request[0].getURI().toString().replace("+", "%2B");
        URI uri = null;
        try {
          uri = new URI(temp);
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
        HttpGet httpGet = new HttpGet(uri);
	    JSONObject result = null;
	    
	    // Logs only the path, so query parameters stay out of the log.
	    Log.d("CalvaRix", "RequestURL: " + request[0].getURI().getPath());
	    
	    try {	      
	    	HttpResponse response = client.execute(httpGet);
	    	Log.d("CalvaRix", "Request.connect(): " + response.getStatusLine().toString());
	    	HttpEntity entity = response.getEntity();

		    if (entity != null) {
			      InputStream instream = entity.getContent();
			      String jsonString = convertStreamToString(instream);
			      this.rawResponse = jsonString;
			      result = new JSONObject(jsonString);
			      instream.close();

			      //Setting status


			      if (result.has("status")) {
			    	  this.statusMessage = result.getJSONObject("status").getString("status_message");
			    	  this.statusCode = result.getJSONObject("status").getInt("status_code");
			      } else {
			    	  this.statusMessage = result.getString("status_message");
			    	  this.statusCode = result.getInt("status_code");			
			      }			      
			      if (this.getStatusCode() != 0)
			    	  Log.d("CalvaRix", "REQUEST NOT SUCCESSFUL:  " + this.getStatusMessage());
			} 

	    } catch (ClientProtocolException e) {
	    	  Log.e("CalvaRix", "Request.java: Unable to open a connection!", e);
	    } catch (IOException e) {
	    	  Log.e("CalvaRix", "Request.java: I/O Exception was caught!", e);

	    	  //Second try in case of IO exception
	    	  try {
	    	    	// Re-executes the same HttpGet once, with the same parsing as the first
	    	    	// attempt. errors is set only if this second attempt also fails.
	    	    	HttpResponse response = client.execute(httpGet);
	    	    	Log.d("CalvaRix", "Request.connect(): " + response.getStatusLine().toString());
	    	    	HttpEntity entity = response.getEntity();

	    		    if (entity != null) {
	    			      InputStream instream = entity.getContent();
	    			      String jsonString = convertStreamToString(instream);
	    			      this.rawResponse = jsonString;
	    			      result = new JSONObject(jsonString);
	    			      instream.close();

	    			      //Setting status


	    			      if (result.has("status")) {
	    			    	  this.statusMessage = result.getJSONObject("status").getString("status_message");
	    			    	  this.statusCode = result.getJSONObject("status").getInt("status_code");
	    			      } else {
	    			    	  this.statusMessage = result.getString("status_message");
	    			    	  this.statusCode = result.getInt("status_code");			
	    			      }			      
	    			      if (this.getStatusCode() != 0)
	    			    	  Log.d("CalvaRix", "REQUEST NOT SUCCESSFUL:  " + this.getStatusMessage());
	    			}

	    	    } catch (ClientProtocolException e1) {
	    	    	  Log.e("CalvaRix", "inner try Request.java: Unable to open a connection!", e1);
	    	    	  this.errors = true;
	    	    } catch (IOException e1) {
	    	    	  Log.e("CalvaRix", "inner try Request.java: I/O Exception was caught!", e1);
	    	    	  this.errors = true;
	    	    } catch (JSONException e1) {
	    		      Log.e("CalvaRix", "Request.java: JSON Exception was caught!", e1);
	    		      this.errors = true;
	    		  }
	  		      
	    } catch (JSONException e) {
	      // A reply that isn't valid JSON, or lacks the status fields, sets errors with no retry.
	      Log.e("CalvaRix", "Request.java: JSON Exception was caught!", e);
	      this.errors = true;	      
	    }
	    
	    // Callers always get a JSONObject back, empty when nothing was parsed, so subclasses can
	    // call toString on it without a null check.
	    if (result == null) {
	    	result = new JSONObject();
	    }
	    return result;
	}

	/**
	 * Runs on the UI thread after doInBackground. Subclasses that override it should call super so
	 * the broadcast still happens.
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		if (errors) {
			Intent intent = new Intent("lostConnection");
			// Receivers get STATUS_DATA_INTEGRITY (10) under the "xvalue" extra, whatever the
			// actual failure was.
			intent.putExtra("xvalue", STATUS_DATA_INTEGRITY);
			context.sendBroadcast(intent);
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}

	public String getTemperatureUnit() {
		return temperatureUnit;
	}

	public void setTemperatureUnit(String temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	public String getDistanceUnit() {
		return distanceUnit;
	}

	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public String getSearchSortOrder() {
		return searchSortOrder;
	}

	/**
	 * Maps the stored setting 1 to 4 to a radius in the chosen distance unit. For example, setting
	 * "2" gives "50" with "km" and "30" otherwise. Any other number returns null, and a
	 * non-numeric setting throws NumberFormatException.
	 */
	public String getSearchRadius() {
		if (this.distanceUnit.equals("km")) {
			switch (Integer.parseInt(searchRadius)) {
			case 1:
				return "20";
			case 2:
				return "50";
			case 3:
				return "110";
			case 4:
				return "210";
			default:
				return null;
			}
		} else {
			switch (Integer.parseInt(searchRadius)) {
			case 1:
				return "10";
			case 2:
				return "30";
			case 3:
				return "70";
			case 4:
				return "130";
			default:
				return null;
			}
		}
	}
    
	/**
	 * Only meaningful after doInBackground has finished.
	 */
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public String getStatusMessage() {
		return this.statusMessage;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}
	
	
	/**
	 * Falls back to "UNKNOWN" if the package can't be found.
	 */
	protected String getVersionName() {
		    String versionName = "";

			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			    versionName = "UNKNOWN";
				e.printStackTrace();
			}

		    return versionName;
	}
	
	/** Device identifier built from the lengths of the build properties. */
	protected String getUniqueValue() {
		// The concatenation runs left to right starting from a String, so each term appends the
		// last digit of a length instead of adding to a sum. The result is "35" followed by 13
		// digits, 15 characters in all. For example, a BOARD value 12 characters long contributes
		// "2".
		return "35" +
		       Build.BOARD.length()%10 + 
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
		       Build.USER.length()%10 ;
	}

}
