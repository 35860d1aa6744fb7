/*
 * Fetches an operational forecast as JSON on a background thread and wraps it in a self-contained
 * HTML page. doInBackground takes the API key and token from args[0] and args[1] and the forecast
 * id from args[3], builds the request URL, records the status code and stores the page in a field.
 * onPostExecute then runs on the UI thread and posts a message whose what is the status code and
 * whose obj is a two-item list: a tag string and the page. The fields carry state between the two
 * callbacks, so one instance serves a single execution.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOperationalForecastRequest extends AsyncTask<String, Void, String> {
	protected Context context;
	private Handler handler;

	private String apiKey = "";
	private String token = "";
	private String htmlFormattedOperationalForecast;
	
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE = "status_code";
	
	private int statusCode = 0;
	
	/**
	 * Reused as the message payload; onPostExecute clears it first, so it holds exactly the tag
	 * and the page.
	 */
	private List resultObject = new ArrayList();
	
	public GetOperationalForecastRequest(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	@Override
    protected void onPreExecute() {
		// Cleared first so a failed fetch delivers null rather than
		// the page from an earlier run.
		htmlFormattedOperationalForecast = null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		// Stays 0 if the fetch failed before the status was read, so the receiving handler can
		// branch on it.
		msg.what = statusCode;
		resultObject.clear();
		// This first element lets a handler shared by several requests tell which request produced
		// the message.
		resultObject.add("GetOperationalForecastsRequest");
		resultObject.add(htmlFormattedOperationalForecast);
		msg.obj = resultObject;
		handler.sendMessage(msg);
	}
	
	protected String doInBackground(String... args) {
		JSONObject jedata = null;
		JSONObject json = null;
		apiKey = args[0];
		token = args[1];

		HashMap<String, String> params = new HashMap<String, String>();
		// Only args[3] is sent as the forecast id and args[2] is not read here, so callers must
		// pass at least four arguments.
		params.put("forecast_id", args[3]);

		String url = UrlBuilderLib.getInstance().getUrl(context,
				"/wxengine/rest/forecast/getOperationalForecast", apiKey, token, params);
		// Only the part before the first "?" is logged, so query parameter values never reach the
		// log.
		Log.d("GetOperationalForecastRequest", url.split("\\?", 2)[0]);

		try {
			json = RequestUtilities.getJSONfromURL(url);
			jedata = json.getJSONObject(TAG_STATUS);
			statusCode = jedata.getInt(TAG_STATUS_CODE);
			
			// The page embeds the whole response as a JavaScript object literal in options.data.
			// The key, token and forecast id go through JSONObject.quote, so quotes or backslashes
			// in them still form valid string literals. The page's own script builds the briefing
			// into the dailyBriefing div once jQuery Mobile fires pageinit.
			htmlFormattedOperationalForecast = "<!DOCTYPE html>"
					+"<html>"
					+"<head>"
					+"<title>Daily Briefing</title>"
					+"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
					+"<link rel=\"stylesheet\" href=\"https://code.jquery.com/mobile/1.1.0/jquery.mobile-1.1.0.min.css\" />"
					+"<script type=\"text/javascript\" src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.2/jquery.min.js\"></script>"
					+"<script src=\"https://code.jquery.com/mobile/1.1.0/jquery.mobile-1.1.0.min.js\"></script>"
					+"<script type=\"text/javascript\" src=\"https://www.briefing-host.example/App_Common/JS/jweather/WFDailyBriefing.js\"></script>"
					+"<style type=\"text/css\">h1 {font-size:24px;} h2 {font-size:18px;} #dailyBriefing { padding: 0 5px; } .fxTable { border-collapse: collapse; } .fxTable td.fxSpeed, .fxTable td.fxDir {border-left: 1px solid black; border-right: 1px solid black;} .fxTable tr.fxSpot td {border-bottom: 1px solid black;} .fxTable tr.fxSpot td {padding-top: 10px;}  .fxTable tr.fxSpot td.fxSpot{font-weight: bold} .fxTable td.fxDir, .fxTable td.fxSpeed {text-align: center;} .fxTable td.fxDir {border-bottom: 1px solid black;} .fxTable { width:100% }</style>"
					+"<script type=\"text/javascript\">"
					+"$(document).live('pageinit', function(){"
					+"var options = { \"apiKey\": "+JSONObject.quote(apiKey)+","
					+"\"token\": "+JSONObject.quote(token)+","
					+"\"forecastId\": "+JSONObject.quote(args[3])+","
					+"\"sampleForecastImgUrl\": \"http://i.briefing-host.example/forecastsample.jpg\","
					+"\"multipleDailyDisplay\": \"list\"};"
					+"options[\"data\"] ="+json.toString()+";"
					+"var db = new WFDailyBriefing(\"dailyBriefing\", options);"
					+"});"
					+"</script>"
					+"</head>"
					+"<body>"
					+"<div id=\"dailyBriefing\"></div>"
					+"</body>"
					+"</html>";
			Log.d("GetOperationalForecastRequest", ""+htmlFormattedOperationalForecast);
		} catch (JSONException e) {
			// A JSONException can only come from reading the status, before the page is built, so
			// on failure the page stays null and statusCode stays 0.
			Log.e("GetOperationalForecastRequest", "Error parsing data " + e.toString());
		} 
		
		// onPostExecute ignores this return value and reads the statusCode field instead.
		return String.valueOf(statusCode);
	}
}
