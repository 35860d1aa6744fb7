/*
 * Registers a new member with an email and password and stores the session it returns.
 * doInBackground reads the nested status code and message and replaces the token when the reply
 * carries one. It then builds a User from the wf_user object, saves it through WFHelper, and only
 * logs any messages attached to that user. onPostExecute, on the UI thread, saves the token
 * through WFHelper and sends the status code and message to the Handler as what and obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberRequest extends AsyncTask<String, Void, String> {

    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_STATUS_MESSAGE = "status_message";
    private static final String TAG_TOKEN = "wf_token";
    private static final String TAG_USER = "wf_user";
    private static final String TAG_MESSAGES = "messages";
    private static final String TAG_MESSAGE_TITLE = "title";
    private static final String TAG_MESSAGE_MESSAGE = "message";
    private static final String TAG_MESSAGE_ID = "id";
    private static final String TAG_MESSAGE_EXPIRE_TIME = "expire_time";
    private static final String TAG_MESSAGE_ACTIONS = "actions";
    private static final String TAG_MESSAGE_ACTIONS_LABEL = "label";
    private static final String TAG_MESSAGE_ACTIONS_TYPE = "type";
    private static final String TAG_ACCESS_LEVEL = "access_level";
    private static final String TAG_DEFAULT_ADS_TOGGLE_STATE = "default_ads_toggle_state";
    private static final String TAG_CAN_ADS_TOGGLE = "can_ads_toggle";
    private static final String TAG_IS_APPLE_PURCHASE = "is_apple_purchase";
    private static final String TAG_IS_COMP = "is_comp";
    private static final String TAG_MEMBER_ID = "member_id";
    private static final String TAG_MEMBER_LEVEL = "member_level";
    private static final String TAG_MEMBER_LEVEL_NAME = "member_level_name";
    private static final String TAG_NON_TRIAL_MEMBER_LEVEL = "non_trial_member_level";
    private static final String TAG_NON_TRIAL_MEMBER_LEVEL_NAME = "non_trial_member_level_name";
    private static final String TAG_SHOW_ADS = "show_ads";
    private static final String TAG_SHOW_ADS_TOGGLE = "show_ads_toggle";
    private static final String TAG_IS_OFFLINE = "is_offline";
    private static final String TAG_WF_USERNAME = "wf_username";
    private static final String TAG_ACTIVE_PROFILE_ID = "active_profile_id";
    private static final String TAG_EMAIL = "email";
    protected Context context;
    private String token = "";
    /**
     * Starts at -1 so a reply that cannot be parsed far enough to read the status reaches the
     * Handler as -1.
     */
    private int statusCode = -1;
    private String statusMessage = "";
    private String apiKey = "";
    private User user;
    private Handler handler;

    public AddMemberRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs even after a failed request, so the stored token is then whatever the caller
        // supplied.
        WFHelper.getInstance().setToken(context, token);
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = statusMessage;
        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... params) {
        // Index 2 is not read; email and password come from indexes 3 and 4, so at least 5 strings
        // are required.
        apiKey = params[0];
        token = params[1];

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", params[3]);
        parameters.put("password", params[4]);

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/member/addMember", apiKey, token, parameters);

        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            // The status sits in a nested status object, unlike the flat status_code of the other
            // requests.
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            statusMessage = json.getJSONObject(TAG_STATUS).getString(TAG_STATUS_MESSAGE);

            // TOKEN
            try {
                // A missing wf_token is ignored, keeping the token the caller passed in.
                token = json.getString(TAG_TOKEN);
            } catch (Exception e) {
            }

            // USER
            JSONObject jsonUser = json.getJSONObject(TAG_USER);
            // If wf_user is missing, the getJSONObject call above throws into the outer catch, so
            // no user is saved while the status already read is still reported.
            user = new User();

            // optInt gives 0 and optString an empty string for missing keys, so absent fields
            // never abort the parse.
            user.setAccessLevel(jsonUser.optInt(TAG_ACCESS_LEVEL));
            user.setActiveProfileId(jsonUser.optString(TAG_ACTIVE_PROFILE_ID));
            // Booleans go through optString then parseBoolean, so both JSON true and the string
            // "true" count as true, and a missing key becomes false.
            user.setCanAdsToggle(Boolean.parseBoolean(jsonUser.optString(TAG_CAN_ADS_TOGGLE)));
            user.setDefaultAdsToggleState(jsonUser.optInt(TAG_DEFAULT_ADS_TOGGLE_STATE));
            user.setEmail(jsonUser.optString(TAG_EMAIL));
            user.setApplePurchase(Boolean.parseBoolean(jsonUser.optString(TAG_IS_APPLE_PURCHASE)));
            user.setComp(Boolean.parseBoolean(jsonUser.optString(TAG_IS_COMP)));
            user.setOffline(Boolean.parseBoolean(jsonUser.optString(TAG_IS_OFFLINE)));
            user.setMemberId(jsonUser.optInt(TAG_MEMBER_ID));
            user.setMemberLevel(jsonUser.optInt(TAG_MEMBER_LEVEL));
            user.setMemberLevelName(jsonUser.optString(TAG_MEMBER_LEVEL_NAME));
            user.setNonTrialMemberLevel(jsonUser.optInt(TAG_NON_TRIAL_MEMBER_LEVEL));
            user.setNonTrialMemberLevelName(jsonUser.optString(TAG_NON_TRIAL_MEMBER_LEVEL_NAME));
            user.setShowAds(Boolean.parseBoolean(jsonUser.optString(TAG_SHOW_ADS)));
            user.setShowAdsToggle(Boolean.parseBoolean(jsonUser.optString(TAG_SHOW_ADS_TOGGLE)));
            user.setUsername(jsonUser.optString(TAG_WF_USERNAME));

            // The user is saved before the messages are read, so a malformed messages array cannot
            // undo it.
            WFHelper.getInstance().setUser(context, user);

            try {
                // MESSAGES
                JSONArray jsonArray = jsonUser.getJSONArray(TAG_MESSAGES);
                // Messages come from inside wf_user and are only logged. Any missing field or
                // array throws into the inner catch, which stops the loop but keeps the saved user
                // and status.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject m = jsonArray.getJSONObject(i);

                    Log.d("Messages:" + i, m.getString(TAG_MESSAGE_TITLE));
                    Log.d("Messages:" + i, m.getString(TAG_MESSAGE_MESSAGE));
                    Log.d("Messages:" + i, m.getString(TAG_MESSAGE_ID));
                    Log.d("Messages:" + i, m.getString(TAG_MESSAGE_EXPIRE_TIME));

                    JSONArray jsonActionsArray = m.getJSONArray(TAG_MESSAGE_ACTIONS);
                    for (int j = 0; j < jsonActionsArray.length(); j++) {
                        JSONObject a = jsonActionsArray.getJSONObject(j);

                        Log.d("Messages:" + i, a.getString(TAG_MESSAGE_ACTIONS_LABEL));
                        Log.d("Messages:" + i, a.getString(TAG_MESSAGE_ACTIONS_TYPE));
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            Log.e("AddMemberRequest", "Error parsing data " + e.toString());
        }
        // The returned token is not used by onPostExecute, which reads the token field directly.
        return token;
    }
}
