/*
 * Fetches the user's alert history on a background thread and hands it to a Handler as a list of
 * AlertHistory objects. onPreExecute creates a fresh list, and doInBackground fills it from the
 * reply's alert_records array and records the status code. onPostExecute sends a two-entry list of
 * a tag string and the history list as the message's obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.AlertHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlertHistoryRequest extends AsyncTask<String, Void, String>{
	
	private String token = "";
    private int statusCode = 0;
    private String apiKey = "";
    
    private AlertHistory tempAlertHistory;
    /**
     * Created in onPreExecute, which AsyncTask runs before doInBackground, so it is never null
     * while records are added.
     */
    private ArrayList<AlertHistory> alertHistory;
    
    private List resultObject = new ArrayList();

    private static final String TAG_ALERT_ID = "alert_id";
    private static final String TAG_ALERT_FAV_SPOT_ID = "fav_spot_id";
    private static final String TAG_ALERT_IS_FX_ALERT = "is_fx_alert";
    private static final String TAG_ALERT_NAME = "name";
    private static final String TAG_ALERT_SPOT_ID = "spot_id";
    private static final String TAG_ALERT_TIME_SENT = "time_sent";
    private static final String TAG_ALERT_TIMEZONE = "timezone";
    private static final String TAG_ALERT_TIMEZONE_SHORT = "timezone_short";
    
    private static final String TAG_ALERT_RECORDS ="alert_records";
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE ="status_code";
	
	protected Context context;
    private Handler handler;

    public GetAlertHistoryRequest(Context context, Handler h) {
        this.context = context;
        handler = h;
    }

    @Override
    protected void onPreExecute() {
    	// Runs on the UI thread before doInBackground. It replaces this request's list rather than
    	// clearing it, so a list already handed to a handler keeps its contents.
    	alertHistory = null;
		alertHistory = new ArrayList<AlertHistory>();
    }

	@Override
	protected void onPostExecute(String result) {
		Message m = new Message();
        m.what = statusCode;
        // resultObject belongs to this request, so no other completion overwrites its entries.
        resultObject.clear();
        resultObject.add("GetAlertHistoryRequest");
        resultObject.add(alertHistory);
        m.obj = resultObject;
        handler.sendMessage(m);
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the API key and token are read; no extra query arguments are sent.
		apiKey = params[0];
		token = params[1];
		
        HashMap<String, String> args = null;

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/alert/getAlertHistory", apiKey, token, args);
        Log.d("GetAlertHistoryRequest", url.split("\\?", 2)[0]);

        try {
            // get JSON Object
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            
            JSONArray alerts = json.getJSONArray(TAG_ALERT_RECORDS);
            // One formatter serves every record and parses in the device's default time zone; the
            // reply's timezone fields are stored separately, not applied to the parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < alerts.length(); i++) {
            	tempAlertHistory = new AlertHistory();
            	JSONObject c = alerts.getJSONObject(i);
            	
            	// alert_id is read as a string and parsed, so both 12 and "12" give 12; the
            	// favourite and spot ids default to 0 when absent.
            	tempAlertHistory.setAlertId(Integer.parseInt(c.optString(TAG_ALERT_ID)));
            	tempAlertHistory.setFavSpotId(c.optInt(TAG_ALERT_FAV_SPOT_ID, 0));
            	tempAlertHistory.setForecastAlert(Boolean.parseBoolean(c.optString(TAG_ALERT_IS_FX_ALERT)));
            	tempAlertHistory.setName(c.optString(TAG_ALERT_NAME));
            	tempAlertHistory.setSpotId(c.optInt(TAG_ALERT_SPOT_ID, 0));
            	// A time_sent that does not match the pattern is caught for that record alone, so
            	// the record is still added without its time set.
            	try {
					tempAlertHistory.setTimeSent(sdf.parse(c.optString(TAG_ALERT_TIME_SENT)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
            	tempAlertHistory.setTimeZone(c.optString(TAG_ALERT_TIMEZONE));
            	tempAlertHistory.setTimeZoneShort(c.optString(TAG_ALERT_TIMEZONE_SHORT));
            	
            	// A JSONException on a later record ends the loop, but the records already added
            	// stay in the list and are sent with the status read earlier.
            	alertHistory.add(tempAlertHistory);
            	tempAlertHistory = null;
            }
        }
        catch (JSONException e) {
            Log.e("GetAlertHistoryRequest", "Error parsing data " + e.toString());
        }

        return String.valueOf(statusCode);
	}
}
