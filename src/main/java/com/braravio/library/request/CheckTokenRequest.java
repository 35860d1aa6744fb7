/*
 * Checks an existing token against the server on a background thread and reports the result to a
 * Handler. doInBackground calls the checkToken endpoint with the API key and token, reads the
 * status code, a possibly new token and the user record from the JSON reply, and stores the user
 * through WFHelper. onPostExecute runs on the UI thread with those fields. Status 2 starts a
 * GetTokenRequest with the same key and handler and still sends the status to the handler, while
 * any other status stores the token through WFHelper and then sends it.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckTokenRequest extends AsyncTask<String, Void, String> {

	/**
	 * Holds the caller's token until the reply's wf_token parses, then the server's value.
	 */
	private String token = "";
    /**
     * Starts at 0 and changes only once status.status_code parses, so a reply that fails before
     * that reports 0 to the handler.
     */
    private int statusCode = 0;
    private String apiKey = "";
    private User user;

    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_TOKEN = "wf_token";
    private static final String TAG_USER = "wf_user";
    private static final String TAG_ACTIVE_PROFILE_ID = "active_profile_id";
    private static final String TAG_WF_USERNAME = "wf_username";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_MEMBER_ID = "member_id";
    private static final String TAG_MEMBER_LEVEL = "member_level";
    private static final String TAG_MEMBER_LEVEL_NAME = "member_level_name";
    private static final String TAG_NON_TRIAL_MEMBER_LEVEL = "non_trial_member_level";
    private static final String TAG_NON_TRIAL_MEMBER_LEVEL_NAME = "non_trial_member_level_name";
    private static final String TAG_ACCESS_LEVEL = "access_level";
    private static final String TAG_IS_APPLE_PURCHASE = "is_apple_purchase";
    private static final String TAG_IS_COMP = "is_comp";
    private static final String TAG_IS_OFFLINE = "is_offline";
    private static final String TAG_SHOW_ADS = "show_ads";
    private static final String TAG_CAN_ADS_TOGGLE = "can_ads_toggle";
    private static final String TAG_DEFAULT_ADS_TOGGLE_STATE = "default_ads_toggle_state";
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
     * On the status-2 path the handler can get two messages: the one this request sends and
     * whatever the GetTokenRequest it starts sends.
     */
    public CheckTokenRequest(Context context, Handler h) {
        this.context = context;
        handler = h;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        // Here the token is not stored through WFHelper, but the handler still receives what=2
        // with the token this request holds.
        if(statusCode == 2) {
        	new GetTokenRequest(context, handler).executeOnExecutor(GetTokenRequest.THREAD_POOL_EXECUTOR, apiKey);

        	Message m = new Message();
            m.what = statusCode;
            m.obj = token;
            handler.sendMessage(m);
        }
        else {        	
        	WFHelper.getInstance().setToken(context, token);
        	
            Message m = new Message();
            m.what = statusCode;
            m.obj = token;
            handler.sendMessage(m);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects two parameters, API key then current token; no extra arguments go into the URL.
        apiKey = params[0];
        token = params[1];

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/session/checkToken", apiKey, token, null);
        Log.d("CheckTokenRequest", "checking token");

        try {
            // get JSON Object
            JSONObject json = RequestUtilities.getJSONfromURL(url);

            // Read before the token and user, so a reply lacking wf_token still reports its status
            // together with the caller's token.
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            token = json.getString(TAG_TOKEN);
            JSONObject wfUser = json.getJSONObject(TAG_USER);
            
            user = new User();
            // Missing keys become 0, "" or false through optInt, optString and
            // Boolean.parseBoolean, which is true only for "true" in any case.
            user.setAccessLevel(wfUser.optInt(TAG_ACCESS_LEVEL));
            user.setActiveProfileId(wfUser.optString(TAG_ACTIVE_PROFILE_ID));
            user.setCanAdsToggle(Boolean.parseBoolean(wfUser.optString(TAG_CAN_ADS_TOGGLE)));
            user.setDefaultAdsToggleState(wfUser.optInt(TAG_DEFAULT_ADS_TOGGLE_STATE));
            user.setEmail(wfUser.optString(TAG_EMAIL));
            user.setApplePurchase(Boolean.parseBoolean(wfUser.optString(TAG_IS_APPLE_PURCHASE)));
            user.setComp(Boolean.parseBoolean(wfUser.optString(TAG_IS_COMP)));
            user.setOffline(Boolean.parseBoolean(wfUser.optString(TAG_IS_OFFLINE)));
            user.setMemberId(wfUser.optInt(TAG_MEMBER_ID));
            user.setMemberLevel(wfUser.optInt(TAG_MEMBER_LEVEL));
            user.setMemberLevelName(wfUser.optString(TAG_MEMBER_LEVEL_NAME));
            user.setNonTrialMemberLevel(wfUser.optInt(TAG_NON_TRIAL_MEMBER_LEVEL));
            user.setNonTrialMemberLevelName(wfUser.optString(TAG_NON_TRIAL_MEMBER_LEVEL_NAME));
            user.setShowAds(Boolean.parseBoolean(wfUser.optString(TAG_SHOW_ADS)));
            user.setShowAdsToggle(Boolean.parseBoolean(wfUser.optString(TAG_SHOW_ADS_TOGGLE)));
            user.setUsername(wfUser.optString(TAG_WF_USERNAME));
            
            WFHelper.getInstance().setUser(context, user);
            
            // Only logs the messages; any exception here is caught, so a bad messages list leaves
            // the status, token and stored user in place.
            try {
                JSONArray messages = wfUser.getJSONArray(TAG_MESSAGES);
                for (int i = 0; i < messages.length(); i++) {
                	JSONObject c = messages.getJSONObject(i);
                    Log.d("Messages:" + i, c.getString(TAG_MESSAGE_TITLE));
                    Log.d("Messages:" + i, c.getString(TAG_MESSAGE_MESSAGE));
                    Log.d("Messages:" + i, c.getString(TAG_MESSAGE_ID));
                    Log.d("Messages:" + i, c.getString(TAG_MESSAGE_EXPIRE_TIME));
                    
                    JSONArray actions = c.getJSONArray(TAG_MESSAGE_ACTIONS);
                	for (int j = 0; j < actions.length(); j++) {
                		JSONObject c2 = actions.getJSONObject(j);
                		Log.d("Messages:" + i, c2.getString(TAG_MESSAGE_ACTIONS_LABEL));
                        Log.d("Messages:" + i, c2.getString(TAG_MESSAGE_ACTIONS_TYPE));
                	}
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            Log.d("CheckTokenRequest", "token received");
        }
        catch (JSONException e) {
            Log.e("CheckTokenRequest", "Error parsing data " + e.toString());
        }
        catch (Exception e) {
            Log.e("CheckTokenRequest", "Error parsing data " + e.toString());
        }

        return token;
    }
}
