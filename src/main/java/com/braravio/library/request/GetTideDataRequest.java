/*
 * Fetches tide events for a named tide site and delivers them to a Handler as a list of Tide
 * objects. doInBackground builds a URL only when args[0] is "30" (in any letter case), using
 * args[1] as tideSiteName. It then parses the tideEvents array into ta, and onPostExecute posts a
 * tag string followed by ta.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.Tide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTideDataRequest extends AsyncTask<String, Void, String> {
	protected Context context;
	private Handler handler;

	/**
	 * Never assigned in this class, so every message sent has what equal to 0.
	 */
	private int statusCode = 0;

	private ArrayList<Tide> ta;
	private Tide t;

	private List resultObject = new ArrayList();

	public GetTideDataRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		msg.what = statusCode;
		resultObject.clear();
		resultObject.add("GetTideRequest");
		resultObject.add(ta);
		msg.obj = resultObject;
		handler.sendMessage(msg);
	}

	protected String doInBackground(String... args) {
		String urlex = "";

		HashMap<String, String> params = new HashMap<String, String>();
		// For any other first argument urlex stays empty and the fetch is still attempted; any
		// exception from it is caught below.
		if (args[0].equalsIgnoreCase("30")) {
			params.put("tideSiteName", args[1]);
			urlex = UrlBuilderLib.getInstance().getUrlExt(context,
					"/cgi-bin/tideJSON", params);
		}

		Log.d("GetTideByStationRequest", urlex);

		try {
			JSONObject json = RequestUtilities.getJSONfromURL(urlex);
			JSONArray jarray = json.getJSONArray("tideEvents");
			try {
				// Drops any list and placeholder left from an earlier run before a new list is
				// built.
				if (ta != null) {
					for (Tide tide : ta) {
					}
					ta.clear();
					ta = null;
				}
				if (t != null)
					t = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			ta = new ArrayList<Tide>();
			t = new Tide();
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jee = jarray.getJSONObject(i);
				Tide tide = new Tide();

				// Each field defaults to the empty string when missing, so a partly filled event
				// is still kept.
				tide.setEventName(jee.optString("eventName", ""));
				tide.setDateTime(jee.optString("dateTime", ""));
				tide.setEventValue(jee.optString("eventValue", ""));

				ta.add(tide);
			}
		} catch (JSONException e) {
			Log.e("GetTideRequest", "Error parsing data " + e.toString());
		} catch (Exception e) {
			Log.e("GetTideRequest", "Error parsing data " + e.toString());
		}
		return String.valueOf(statusCode);
	}
}
