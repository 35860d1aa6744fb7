/*
 * Exchanges an API key for a session token and user record, stores both, and reports the result.
 * doInBackground calls getToken with args[0] as the key and an empty token, then reads the status
 * code and the token. It copies the wf_user object into a User, saves that as JSON under
 * "currentUser" in the private "wfPrefs" preferences, and logs any messages. onPostExecute then
 * passes the token to WFHelper and posts a message carrying the status code and the token.
 */
package com.braravio.library.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTokenRequest extends AsyncTask<String, Void, String> {
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE = "status_code";
	
	private static final String TAG_USER = "wf_user";
	private static final String TAG_TOKEN = "wf_token";
	
	private static final String TAG_WF_USERNAME = "wf_username";
	private static final String TAG_ACCESS_LEVEL = "access_level";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_DEFAULT_ADS_TOGGLE_STATE = "default_ads_toggle_state";
	private static final String TAG_IS_APPLE_PURCHASE = "is_apple_purchase";
	private static final String TAG_IS_COMP = "is_comp";
	private static final String TAG_IS_OFFLINE = "is_offline";
	private static final String TAG_MEMBER_ID = "member_id";
	private static final String TAG_MEMBER_LEVEL = "member_level";
	private static final String TAG_MEMBER_LEVEL_NAME = "member_level_name";
	private static final String TAG_NON_TRIAL_MEMBER_LEVEL = "non_trial_member_level";
	private static final String TAG_NON_TRIAL_MEMBER_LEVEL_NAME = "non_trial_member_level_name";
	private static final String TAG_ACTIVE_PROFILE_ID = "active_profile_id";
	private static final String TAG_CAN_ADS_TOGGLE = "can_ads_toggle";
	private static final String TAG_SHOW_ADS = "show_ads";
	private static final String TAG_SHOW_ADS_TOGGLE = "show_ads_toggle";
	
	private static final String TAG_MESSAGES = "messages";
	private static final String TAG_MESSAGE_TITLE = "title";
	private static final String TAG_MESSAGE_MESSAGE = "message";
	private static final String TAG_MESSAGE_ID = "id";
	private static final String TAG_MESSAGE_EXPIRE_TIME = "expire_time";
	private static final String TAG_MESSAGE_ACTIONS = "actions";
	private static final String TAG_MESSAGE_ACTIONS_LABEL = "label";
	private static final String TAG_MESSAGE_ACTIONS_TYPE = "type";

	protected Context context;
	private Handler handler;

	/**
	 * Stays empty when the response is missing or the token cannot be read, and onPostExecute then
	 * stores and sends the empty string.
	 */
	private String token = "";
	private User user;
	
	private int statusCode = 0;

	public GetTokenRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(String result) {
		// Called before the message is sent, so WFHelper receives the token first, even when it is
		// empty.
		WFHelper.getInstance().setToken(context, token);
		Message msg = new Message();
		msg.what = statusCode;
		msg.obj = token;		
		handler.sendMessage(msg);
	}

	protected String doInBackground(String... args) {

		String url = UrlBuilderLib.getInstance().getUrl(context,
				"/wxengine/rest/session/getToken", args[0], "", null);
		try {
			JSONObject json = RequestUtilities.getJSONfromURL(url);
			// On a missing response this returns early with statusCode still 0, and the saved user
			// is left untouched.
			if (json == null)
				return null;
			JSONObject jedata = json.getJSONObject(TAG_STATUS);
			statusCode = jedata.getInt(TAG_STATUS_CODE);
			// The token and wf_user are read with get, so a response lacking either throws here
			// and the user is not saved; statusCode has already been set by then.
			token = json.getString(TAG_TOKEN);
			JSONObject joToken = json.getJSONObject(TAG_USER);
			user = new User();

			// Every field uses opt, so a missing key gives 0, an empty string or false instead of
			// throwing. Boolean flags pass through optString and parseBoolean, so both true and
			// "true" yield true.
			user.setAccessLevel(joToken.optInt(TAG_ACCESS_LEVEL));
			user.setActiveProfileId(joToken.optString(TAG_ACTIVE_PROFILE_ID));
			user.setCanAdsToggle(Boolean.parseBoolean(joToken.optString(TAG_CAN_ADS_TOGGLE)));
			user.setDefaultAdsToggleState(joToken.optInt(TAG_DEFAULT_ADS_TOGGLE_STATE));
			user.setEmail(joToken.optString(TAG_EMAIL));
			user.setApplePurchase(Boolean.parseBoolean(joToken.optString(TAG_IS_APPLE_PURCHASE)));
			user.setComp(Boolean.parseBoolean(joToken.optString(TAG_IS_COMP)));
			user.setOffline(Boolean.parseBoolean(joToken.optString(TAG_IS_OFFLINE)));
			user.setMemberId(joToken.optInt(TAG_MEMBER_ID));
			user.setMemberLevel(joToken.optInt(TAG_MEMBER_LEVEL));
			user.setMemberLevelName(joToken.optString(TAG_MEMBER_LEVEL_NAME));
			user.setNonTrialMemberLevel(joToken.optInt(TAG_NON_TRIAL_MEMBER_LEVEL));
			user.setNonTrialMemberLevelName(joToken.optString(TAG_NON_TRIAL_MEMBER_LEVEL_NAME));
			user.setShowAds(Boolean.parseBoolean(joToken.optString(TAG_SHOW_ADS)));
			user.setShowAdsToggle(Boolean.parseBoolean(joToken.optString(TAG_SHOW_ADS_TOGGLE)));
			user.setUsername(joToken.optString(TAG_WF_USERNAME));
			
			//Save in shared pref
			SharedPreferences pref = (SharedPreferences) context
					.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE);
			Gson gson = new Gson();
			String json1 = gson.toJson(user);
			// commit writes synchronously on this background thread, so the saved user is in place
			// before onPostExecute runs.
			pref.edit().putString("currentUser", json1).commit();
			
			// Messages are only logged, never stored, and this inner catch keeps a missing or
			// malformed messages array from undoing the token or the saved user.
			try {
				JSONArray messages = joToken.getJSONArray(TAG_MESSAGES);
				for (int i = 0; i < messages.length(); i++) {
					JSONObject msg = messages.getJSONObject(i);
					Log.d("Messages:"+i, msg.getString(TAG_MESSAGE_TITLE));
					Log.d("Messages:"+i, msg.getString(TAG_MESSAGE_MESSAGE));
					Log.d("Messages:"+i, msg.getString(TAG_MESSAGE_ID));
					Log.d("Messages:"+i, msg.getString(TAG_MESSAGE_EXPIRE_TIME));
					
					JSONArray actions = msg.getJSONArray(TAG_MESSAGE_ACTIONS);
					for (int a = 0; a < actions.length(); a++) {
						JSONObject action = actions.getJSONObject(a);
						Log.d("Messages:"+i, action.getString(TAG_MESSAGE_ACTIONS_LABEL));
						Log.d("Messages:"+i, action.getString(TAG_MESSAGE_ACTIONS_TYPE));						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} catch (JSONException e) {
			Log.e("GetTokenRequest", "Error parsing data " + e.toString());
		}
		// onPostExecute ignores this value and uses the token field instead.
		return token;
	}

}
