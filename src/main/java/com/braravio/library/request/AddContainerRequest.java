/*
 * Adds a container to a profile on the server and reports only whether it worked. Arguments 0 to 5
 * supply the key, token, profile id, container type id, options and name. The reply counts as
 * success only when its status_code is 0. A Boolean with that result goes to the Handler straight
 * from the background thread.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContainerRequest extends AsyncTask<String, Void, JSONObject> {

    private Context context;
    private Handler mHandler;

    private String token = "";
    private String apiKey = "";

    public AddContainerRequest(Context context, Handler mHandler) {
        this.context = context;
        this.mHandler = mHandler;
    }

    @Override
    public JSONObject doInBackground(String... parms) {

        boolean success = false;

        apiKey = parms[0];
        token = parms[1];
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("profile_id", parms[2]);
        parameters.put("container_type_id", parms[3]);
        parameters.put("options", parms[4]);
        parameters.put("name", parms[5]);

        UrlBuilderLib builder = UrlBuilderLib.getInstance();
        JSONObject json = RequestUtilities.getJSONfromURL(builder.getUrl(context, "/wxengine/rest/profile/addContainerToProfile", apiKey, token, parameters));

        try {
            // A missing or non-numeric status_code leaves success false.
            success = json.getInt("status_code") == 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message message = new Message();
        message.obj = success;
        mHandler.sendMessage(message);

        // No result is used; the outcome is delivered only by the message above, whose what stays
        // 0.
        return null;
    }
}
