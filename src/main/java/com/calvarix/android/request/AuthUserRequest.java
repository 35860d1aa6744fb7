/*
 * Authenticates a user and reports the result to the handler in one Message. On status 0, what is
 * SIGNED_IN and a Bundle carries the profile fields, the token, the ad settings and at most one
 * not-yet-delivered server message. On status 5, what is WRONG_CREDENTIALS; any other status is
 * passed through as what. IDs of delivered messages are kept in the "deliveredMessages" shared
 * preferences as a comma-separated list, so each message is handed over once.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUserRequest extends Request {

    protected static final int SIGNED_IN = 0;
    protected static final int WRONG_CREDENTIALS = 1;

    private Handler mHandler;

    public AuthUserRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);
        try {
           // The session token is left out of the log
           JSONObject loggedResponse = new JSONObject(response.toString());
           loggedResponse.remove("wf_token");
           Log.d("CalvaRix", "AUTH USER RESPONSE :: " + loggedResponse.toString(4));
		} catch (JSONException err) {
			err.printStackTrace();
		}
        Message message = new Message();
        // Binding the handler now lets sendToTarget deliver the message after the switch decides
        // what and data.
        message.setTarget(mHandler);
        int status = getStatusCode();
        switch (status) {
        case 0:
            Bundle data = new Bundle();
            
            // If a required user field such as "wf_username" is missing, filling stops; keys
            // stored so far remain and the message is still SIGNED_IN.
            try {
                JSONObject user = response.getJSONObject("wf_user");
                // "active_profile_id" is optional, and optInt yields 0 when it is absent.
                data.putInt("profile_id", user.optInt("active_profile_id"));
                data.putString("username", user.getString("wf_username"));
                data.putInt("access_level", user.getInt("access_level"));
                data.putString("email", user.getString("email"));
                data.putString("member_level_name", user.getString("member_level_name"));
                data.putString("member_level", String.valueOf(user.optInt("member_level", -1))); // We are purposely returning an invalid member level if no defined
                data.putString("token", response.getString("wf_token"));
                
                Log.d("authUserRequest", "show_ads parameter set");
                data.putString("show_ads", user.getString("show_ads"));
                data.putString("show_ads_toggle", user.getString("show_ads_toggle"));
                data.putString("default_ads_toggle_state", user.getString("default_ads_toggle_state"));
                data.putString("can_toggle_ads", user.getString("can_ads_toggle"));
                // Trial and message data are optional. Any failure here, including a missing
                // "trial_message", skips the message lookup but keeps the user fields already
                // stored.
                try {
                    data.putString("trial_msg", user.getString("trial_message"));
                    SharedPreferences deliveredMessages = context.getSharedPreferences("deliveredMessages", 0);
                    // These are the IDs already delivered. An empty preference splits to one empty
                    // string, which matches no ID.
                    String[] idsNotShownYet = deliveredMessages.getString("deliveredMessages", "").split(",");
                    Log.d("CalvaRix-DeliveredMessages", deliveredMessages.getString("deliveredMessages", ""));
                    
                    
                    JSONArray msgs = user.getJSONArray("messages"); // JSONArray
                    int myIndex = -1;
                    // Picks the first message whose ID is not in the delivered list. With "3,7"
                    // stored and messages 3, 7 and 9, index 2 (ID 9) is chosen.
                    for (int i = 0; i < msgs.length(); i++) {
                    	int id = msgs.getJSONObject(i).getInt("id");
                    	Log.d("CalvaRix-MessageIDs", ""+id);
                    	if(!Arrays.asList(idsNotShownYet).contains(Integer.toString(id))){
                    		myIndex = i;
                    		break;
                    	} 
                    }
                    if(myIndex != -1){
                    	JSONArray msgActions = msgs.getJSONObject(myIndex).getJSONArray("actions");
                    	String[] actionLabels = new String[msgActions.length()];
                    	String[] actionTypes = new String[msgActions.length()];
                    	String[] actionUrls = new String[msgActions.length()];
                    	for(int i = 0; i < msgActions.length(); i++) {
                    		actionLabels[i] = msgActions.getJSONObject(i).getString("label");
                    		actionTypes[i] = msgActions.getJSONObject(i).getString("type");
                    		// "url" is optional per action; a missing URL is stored as an empty
                    		// string so the three arrays stay aligned.
                    		try{
                    			actionUrls[i] = msgActions.getJSONObject(i).getString("url");
                    		}catch(Exception ex){
                    			actionUrls[i] = "";
                    		}
                    	}
                    	// The arrays are parallel: index i in each describes the same action.
                    	data.putStringArray("msg_action_labels", actionLabels);
                    	data.putStringArray("msg_action_types", actionTypes);
                    	data.putStringArray("msg_action_urls", actionUrls);
                    	data.putString("msg_exp_time", msgs.getJSONObject(myIndex).getString("expire_time"));
                    	data.putString("msg_msg", msgs.getJSONObject(myIndex).getString("message"));
                    	data.putString("msg_title", msgs.getJSONObject(myIndex).getString("title"));
                    	SharedPreferences.Editor ld = deliveredMessages.edit();
                    	
                    	// Appends the chosen ID, so "3,7" becomes "3,7,9" and an empty value
                    	// becomes "9". commit writes synchronously before the message goes out.
                    	String receivedIDs = deliveredMessages.getString("deliveredMessages", "");
                    	if(receivedIDs.length() > 0)
                    		receivedIDs += "," + msgs.getJSONObject(myIndex).getInt("id");
                    	else
                    		receivedIDs = "" + msgs.getJSONObject(myIndex).getInt("id");
                    	ld.putString("deliveredMessages", receivedIDs);
                    	Log.d("CalvaRix-MessageIDs", receivedIDs);
                    	ld.commit();
                    	
                    	Log.d("CalvaRix-Messages", msgs.getJSONObject(myIndex).getString("message"));
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                
            } catch (JSONException err) {
                err.printStackTrace();
            }
            message.what = SIGNED_IN;
            message.setData(data);
            break;
        case 5:
            // Status 5 is reported as wrong login credentials
            message.what = WRONG_CREDENTIALS;
            break;
        default:
            // Any other status code is passed through as what, with no data bundle attached.
            message.what = getStatusCode();
            break;
        }
        message.sendToTarget();
        return response;
    }
}
