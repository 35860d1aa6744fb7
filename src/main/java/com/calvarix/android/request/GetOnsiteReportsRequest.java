/*
 * Requests the first page of onsite reports with unit, device and app-version parameters, and
 * hands the parsed list to a listener. doInBackground fills the reports field and onPostExecute
 * reads it. The listener therefore gets null when the status is nonzero, count is 0 or parsing
 * fails.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.derektrauger.library.imaging.ImageManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.data.OnsiteReportGet;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOnsiteReportsRequest extends Request {
	public static interface IOnGetOnsiteReportsListener {
		void onOnsiteReportLoaded(OnsiteReportGet onsiteReport);
		void onGetOnsiteReports(List<OnsiteReportGet> reports);
	}
	
	private IOnGetOnsiteReportsListener listener;
	private ImageManager imageManager;
	
	public GetOnsiteReportsRequest(Context context, ImageManager imageManager, IOnGetOnsiteReportsListener listener) {
		super(context);
		
		this.listener = listener;
		this.imageManager = imageManager;
	}

	private List<OnsiteReportGet> reports;
	
	@Override
	protected JSONObject doInBackground(UrlBuilder... params) {
		// The device ID is "35" followed by thirteen digits, each the length of a Build string
		// modulo 10; a seven-character BOARD, for example, gives the digit 7.
		String DEVICE_ID = "35" +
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
				
		// Stays "UNKNOWN" if the package cannot be looked up.
		String version = "UNKNOWN";
		
		try {
			version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		params[0].addParameter("page", "1");
		
		params[0].addParameter("units_wind", getSpeedUnit())
		.addParameter("units_temp", getTemperatureUnit())
		.addParameter("units_distance", getDistanceUnit())
		.addParameter("device_id", DEVICE_ID)
		.addParameter("device_type", "Android")
		.addParameter("device_os", Build.VERSION.RELEASE)
		.addParameter("wa_ver", version);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With no primary activity saved, the activity parameter is left off.
		String primaryActivity = preferences.getString("primary_activity", null);
		
		if(primaryActivity != null)
			params[0].addParameter("activity", primaryActivity);
		
		Log.d("GetOnsiteReports", params[0].getURI().getPath());
		
		JSONObject json =  super.doInBackground(params);
		
		// A nonzero status returns the raw response without parsing it.
		if (getStatusCode() != 0) {
			return json;
		}
		
		try {
			int count = json.getInt("count");
			
			if (count > 0) {
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the List element type that erasure would
				// lose, so Gson builds OnsiteReportGet objects rather than maps.
				reports = gson.fromJson(json.getJSONArray("onsite_reports").toString(), new TypeToken<List<OnsiteReportGet>>(){}.getType());	
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		// A cancelled request reports nothing to the listener.
		if (isCancelled()) {
			return;
		}
		
		if (listener != null) {
			listener.onGetOnsiteReports(reports);
		}
	}
}
