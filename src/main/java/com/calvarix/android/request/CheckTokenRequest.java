/*
 * Checks a session token through the base request and reports the outcome to a Handler as one
 * Message. On a nonzero status, the message's what field carries that status and no data. On
 * status 0 it carries VALID with a Bundle of user fields, ad settings and an optional trial
 * message. It also carries the first server message, unless that message's ID is already recorded
 * in the private preference file "deliveredMessages".
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class CheckTokenRequest extends Request {
    /**
     * Status code the base request reports for an accepted token; any other code is passed
     * straight through as the message's what value.
     */
    protected static final int VALID = 0;
    protected static final int INVALID = 1;

    /**
     * Receives the result message, which is delivered on this handler's thread rather than the one
     * running doInBackground.
     */
    private Handler mHandler;

    public CheckTokenRequest(Context context, Handler h) {
        super(context);

        this.mHandler = h;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... builders) {
        JSONObject response = super.doInBackground(builders);

        // the response carries the session token, so only the status is logged
        Log.d("TOKEN CalvaRix", "CHECK TOKEN RESPONSE :: " + getStatusCode());

        Message msg = new Message();
        // Targeting the handler here lets sendToTarget at the end post the message without a
        // separate sendMessage call.
        msg.setTarget(mHandler);

        if(getStatusCode() != VALID) {
            msg.what = getStatusCode();
        }
        else {
            Bundle data = new Bundle();
            // A missing required field throws JSONException, which stops filling the bundle early;
            // the fields put before it stay, and the message is still sent as VALID.
            try {
                JSONObject userJSON = response.getJSONObject("wf_user");

                // optInt and optString fall back to 0 and an empty string when a key is absent,
                // while getInt and getString throw.
                data.putInt("profile_id", userJSON.optInt("active_profile_id"));
                data.putString("username", userJSON.getString("wf_username"));
                data.putInt("access_level", userJSON.getInt("access_level"));

                data.putString("email", userJSON.optString("email"));

                data.putString("member_level_name", userJSON.getString("member_level_name"));
                // member_level is sent as text, with "-1" when the key is missing.
                data.putString("member_level", String.valueOf(userJSON.optInt("member_level", -1)));

                data.putString("token", response.getString("wf_token"));

                Log.d("authUserRequest", "show_ads parameter set");
                // SHOW ADS
                data.putString("show_ads", userJSON.getString("show_ads"));
                data.putString("show_ads_toggle", userJSON.getString("show_ads_toggle"));
                data.putString("default_ads_toggle_state", userJSON.getString("default_ads_toggle_state"));
                data.putString("can_toggle_ads", userJSON.getString("can_ads_toggle"));

                //preparing for trial message
                try{
                    // The trial message is optional; its own catch keeps a missing key from
                    // skipping the message handling below.
                    data.putString("trial_msg", userJSON.getString("trial_message"));
                }catch(Exception e){
                    e.printStackTrace();
                }

                //messages...

                try{
                    SharedPreferences messageSharePref = getContext().getSharedPreferences("deliveredMessages", Context.MODE_PRIVATE);
                    // The stored value is a comma-separated list of IDs; an empty store splits
                    // into a single empty string, which never matches a numeric ID.
                    String[] deliveredMessages = messageSharePref.getString("deliveredMessages", "").split(",");

                    Log.d("CalvaRix-DeliveredMessages", messageSharePref.getString("deliveredMessages", ""));

                    JSONArray messages = userJSON.getJSONArray("messages");

                    // Only the first entry of messages is considered; with "4,9" stored, a first
                    // message with id 9 is skipped and one with id 12 is bundled.
                    if(messages.length() > 0 && !Arrays.asList(deliveredMessages).contains(String.valueOf(messages.getJSONObject(0).getInt("id")))){
                        Log.d("CalvaRix-MessageIDs", messages.getJSONObject(0).getInt("id") + "");
                        JSONArray mActions = messages.getJSONObject(0).getJSONArray("actions");

                        String[] msgActionLabels = new String[mActions.length()];
                        String[] msgActionTypes = new String[mActions.length()];
                        String[] msgActionURLs = new String[mActions.length()];

                        // label and type are required for each action, while a missing url becomes
                        // an empty string, so the three arrays stay the same length and
                        // index-aligned.
                        for(int i = 0; i < mActions.length(); i++){
                            msgActionLabels[i] = mActions.getJSONObject(i).getString("label");
                            msgActionTypes[i] = mActions.getJSONObject(i).getString("type");

                            try{
                                msgActionURLs[i] = mActions.getJSONObject(i).getString("url");
                                Log.d("CalvaRix", mActions.getJSONObject(i).getString("url"));
                            }catch(Exception e2){
                                e2.printStackTrace();
                                msgActionURLs[i] = "";
                            }
                        }

                        data.putStringArray("msg_action_labels", msgActionLabels);
                        data.putStringArray("msg_action_types", msgActionTypes);
                        data.putStringArray("msg_action_urls", msgActionURLs);

                        data.putString("msg_exp_time", messages.getJSONObject(0).getString("expire_time"));
                        data.putString("msg_msg", messages.getJSONObject(0).getString("message"));
                        data.putString("msg_title", messages.getJSONObject(0).getString("title"));

                        SharedPreferences.Editor messageEditor = messageSharePref.edit();
                        String messageID = "";

                        // Appends the new ID, giving "4,9,12" from "4,9", or just "12" when
                        // nothing was stored.
                        if(messageSharePref.getString("deliveredMessages", "").length() > 0){
                            messageID = messageSharePref.getString("deliveredMessages", "") + "," + messages.getJSONObject(0).getInt("id");
                        }else{
                            messageID = "" + messages.getJSONObject(0).getInt("id");
                        }
                        messageEditor.putString("deliveredMessages", messageID);
                        Log.d("CalvaRix-MessageIDs", messageID);

                        // commit writes the updated list before the handler message is sent, so a
                        // later check finds this ID and skips it.
                        messageEditor.commit();
                        Log.d("CalvaRix-Messages", messages.getJSONObject(0).getString("message"));
                    }
                }catch(Exception e){
                    // Any failure in the message block, including reading preferences, is
                    // swallowed, and the user fields already bundled are kept.
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            msg.what = VALID;
            msg.setData(data);
        }

        msg.sendToTarget();
        return response;
    }
}
