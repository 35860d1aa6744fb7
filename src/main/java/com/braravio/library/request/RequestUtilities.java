/*
 * Shared helpers for the request tasks. getJSONfromURL performs a blocking HTTP GET and parses the
 * body as one JSON object, so it is called from a task's doInBackground, as
 * RemoveSpotFromProfileRequest does. convertSpeed changes a whole-number speed between the four
 * unit codes.
 */
package com.braravio.library.request;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to hold common static functions used in multiple request classes.
 *
 */
public class RequestUtilities {


    /**
     * Unit codes accepted by convertSpeed; any other string is treated as miles per hour.
     */
    public static String KILOMETERS_PER_HOUR = "kph";
    public static String METERS_PER_SECOND = "mps";
    public static String MILES_PER_HOUR = "mph";
    public static String KNOTS = "kts";


    /**
     * Returns null on any failure. A connection error leaves the stream null, reading it then
     * fails and leaves result empty, and parsing that empty text throws JSONException. The HTTP
     * status is not checked, so the body of an error response is parsed like any other.
     */
    public static JSONObject getJSONfromURL(String url) {

        Log.d("RequestUtilities", url.split("\\?", 2)[0]);
        JSONObject jsonResponse = null;
        InputStream is = null;
        DefaultHttpClient httpClient = null;

        //http get
        try {
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();

        } catch (Exception e) {
            Log.e("RequestUtilities", "Error in http connection " + e.toString());

        }

        //convert result
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so one newline is added back per line.
                sb.append(line + "\n");
            }

            is.close();

            result = sb.toString();
        } catch (Exception e) {
            Log.e("RequestUtilities", "Error converting result " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("RequestUtilities", "Error closing stream " + e.toString());
                }
            }
            if (httpClient != null) {
                // Shutting down the connection manager frees the client's connections once the
                // body has been read or reading has failed.
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Logs the whole response body at debug level.
        Log.d("RequestUtilities", result);

        //parse json results
        try {
            jsonResponse = new JSONObject(result);
        } catch (JSONException e) {
            Log.e("RequestUtilities", "Error parsing data " + e.toString());
        }

        return jsonResponse;
    }
    
	
	
    /**
     * Convert a speed value to a different speed value
     * @param fromConversion
     * @param toConversion
     * @param value to convert
     * @return converted value
     */
    public static int convertSpeed(String fromConversion, String toConversion, int value){    	

		// Works in two steps: the value is first converted to miles per hour, then from miles per
		// hour to the target unit. An unrecognised unit on either side leaves the value as it is
		// for that step. For example, 10 mps to kph gives 10 × 2.236936 = 22.369 mph, then ×
		// 1.609344 ≈ 36.0, returned as 36.
		float result = value;

		// first convert to miles per hour
		if(fromConversion.equals(KILOMETERS_PER_HOUR)){
			
			result = 0.621371F * value;
			
		}else if(fromConversion.equals(METERS_PER_SECOND)){
			
			result = 2.236936F * value;
			
		}else if(fromConversion.equals(KNOTS)){

			result = 1.150779F * value;
			
		}
    	
		if(toConversion.equals(KILOMETERS_PER_HOUR)){

			result = 1.609344F * result;
			
		}else if(toConversion.equals(METERS_PER_SECOND)){
		
			result = 0.44704F * result;
			
		}else if(toConversion.equals(KNOTS)){
			
			result = 0.868976F * result;
			
		}
		
		// Math.round on a float rounds half up to an int, e.g. 62.1371 (100 kph in mph) gives 62.
		return Math.round(result);
    }


}
