/*
 * Fetches profiles on a background thread and hands them to a Handler as a list of Profile
 * objects. doInBackground takes the API key and token from args[0] and args[1], calls the
 * getProfiles endpoint with no extra parameters and fills listProfile. onPostExecute posts a
 * message whose what is the status code and whose obj is a tag string followed by that list.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilesRequest extends AsyncTask<String, Void, String> {
	protected Context context;
	private Handler handler;

	private String apiKey = "";
	private String token = "";

	/**
	 * Static, so all instances share it; it is only a loop temporary and is reset to null after
	 * each add.
	 */
	private static Profile objProfile;
	private List<Profile> listProfile = new ArrayList<Profile>();

	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE = "status_code";
	private static final String TAG_PROFILES = "profiles";

	private int statusCode = 0;

	private List resultObject = new ArrayList();

	public GetProfilesRequest(Context context, Handler handler) {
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
		resultObject.add("GetProfilesRequest");
		resultObject.add(listProfile);
		msg.obj = resultObject;
		handler.sendMessage(msg);
	}

	protected String doInBackground(String... args) {
		apiKey = args[0];
		token = args[1];

		String url = UrlBuilderLib.getInstance().getUrl(context,
				"/wxengine/rest/profile/getProfiles", apiKey, token, null);
		Log.d("GetProfilesRequest", url.split("\\?", 2)[0]);

		try {
			JSONObject json = RequestUtilities.getJSONfromURL(url);
			if (json == null) {
				// -1 separates a missing response from an early parse failure, which leaves the
				// code at 0; the list is then sent empty.
				statusCode = -1;
				return String.valueOf(statusCode);
			}
			JSONObject jedata = json.getJSONObject(TAG_STATUS);
			statusCode = jedata.getInt(TAG_STATUS_CODE);

			JSONArray jarray = json.getJSONArray(TAG_PROFILES);
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject joprofiles = jarray.getJSONObject(i);
				objProfile = new Profile();

				objProfile.setName(joprofiles.optString("name"));
				// optString followed by parseBoolean yields true only for "true" in any letter
				// case, whether the value was sent as a boolean or as text; a missing key gives
				// false.
				objProfile.setMaster(Boolean.parseBoolean(joprofiles
						.optString("master")));
				objProfile.setSpotCount(joprofiles.optInt("spot_count"));
				// Unlike the opt reads, getString throws when created_by is missing, which ends
				// the loop; only the profiles added before that point are kept.
				objProfile.setCreatedBy(joprofiles.getString("created_by"));

				listProfile.add(objProfile);
				objProfile = null;
			}
		} catch (JSONException e) {
			Log.e("GetProfilesRequest", "Error parsing data " + e.toString());
		}

		return String.valueOf(statusCode);
	}
}
