/*
 * Does the same container add as AddContainerRequest, but takes the query parameters as a ready
 * map given to the constructor. Only the key and token are read from the arguments. The reply is a
 * success when status_code is 0, and that Boolean is posted to the Handler from the background
 * thread, with what left at 0.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMapContainerRequest extends AsyncTask<String, Void, JSONObject> {

    private Context context;
    private Handler mHandler;

    private String token = "";
    private String apiKey = "";
    private HashMap<String, String> parmeters;

    public AddMapContainerRequest(Context context, Handler mHandler, HashMap<String, String> parmeters) {
        this.context = context;
        this.mHandler = mHandler;
        // The map is kept by reference, so changes made to it before the task runs are sent.
        this.parmeters = parmeters;
    }

    @Override
    public JSONObject doInBackground(String... params) {

        boolean success = false;

        apiKey = params[0];
        token = params[1];

        UrlBuilderLib builder = UrlBuilderLib.getInstance();
        JSONObject json = RequestUtilities.getJSONfromURL(builder.getUrl(context, "/wxengine/rest/profile/addContainerToProfile", apiKey, token, parmeters));

        try {
            success = json.getInt("status_code") == 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message message = new Message();
        message.obj = success;
        mHandler.sendMessage(message);

        return null;
    }
}
