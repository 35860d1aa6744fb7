/*
 * Creates a named profile on the server in the background and reports the result to a Handler.
 * doInBackground takes the key and token from arguments 0 and 1 and the name from argument 3. It
 * stores the reply's status_code and status_message in fields, and onPostExecute sends them as
 * Message.what and Message.obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProfileRequest extends AsyncTask<String, Void, String> {

    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_STATUS_MESSAGE = "status_message";
    protected Context context;
    private String token = "";
    private int statusCode = 0;
    private String statusMessage = "";
    private String apiKey = "";
    private Handler handler;

    public AddProfileRequest(Context context, Handler handler) {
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
        msg.obj = statusMessage;
        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... params) {
        apiKey = params[0];
        token = params[1];

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", params[3]);

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/profile/addProfile", apiKey, token, parameters);

        // Only the URL path is logged; the query parameters after '?' are dropped.
        Log.d("AddProfileRequest",  url.split("\\?", 2)[0]);

        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            statusCode = json.getInt(TAG_STATUS_CODE);
            statusMessage = json.getString(TAG_STATUS_MESSAGE);
        } catch (JSONException | NullPointerException e) {
            Log.e("AddProfileRequest", "Error parsing data " + e.toString());
            statusCode = -1;
        }

        return String.valueOf(statusCode);
    }
}
