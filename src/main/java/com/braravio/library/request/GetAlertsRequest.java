/*
 * Fetches the caller's alerts on a background thread, turns each JSON entry into an Alert, and
 * posts the list to the caller's Handler on the UI thread. doInBackground takes the API key and
 * token, requests the alerts endpoint, reads the status code and the alerts array, and fills
 * alertList. onPostExecute then sends the status code as msg.what and, as msg.obj, a two-element
 * list holding a tag string and alertList. The status code and the list are instance fields
 * written on the worker thread and read in onPostExecute, which AsyncTask runs only after
 * doInBackground returns.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.Alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask instance can be executed only once, so every request needs a new instance, and the
 * per-instance fields start empty for each run.
 */
public class GetAlertsRequest extends AsyncTask<String, Void, String> {

    protected Context context;
    private Handler handler;

    /**
     * Holds the Alert being built during the current loop pass; it is added to alertList at the
     * end of the pass.
     */
    private Alert alertObject;
    /**
     * Per instance, so each request fills its own list, and onPostExecute hands out this
     * object.
     */
    private List<Alert> alertList = new ArrayList<Alert>();
    /**
     * Per instance; each post fills this request's own object.
     */
    private List resultObject = new ArrayList();

    private static final String TAG_ALERTS = "alerts";
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";

    private String token = "";
    /**
     * Stays 0 when the status block is never read, for example when parsing fails first, so
     * receivers then see msg.what == 0.
     */
    private int statusCode = 0;
    private String apiKey = "";

    public GetAlertsRequest(Context _ctx, Handler _handler) {
        context = _ctx;
        handler = _handler;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        // Taken from the field rather than from result; both carry the same value, because
        // doInBackground returns String.valueOf(statusCode).
        msg.what = statusCode;
        resultObject.clear();
        // Receivers tell which request produced a message by element 0 of this list; element 1 is
        // the payload.
        resultObject.add("GetAlertsRequest");
        resultObject.add(alertList);
        msg.obj = resultObject;

        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... args) {
        // args needs at least two elements: index 0 is the API key and index 1 the token.
        apiKey = args[0];
        token = args[1];

        // The null map means this request adds no query parameters of its own.
        String reqURL = UrlBuilderLib.getInstance().getUrl(context,
                "/wxengine/rest/alert/getAlerts",
                apiKey,
                token,
                null);
        Log.d("GetAlertsRequest", reqURL);

        try {
            // getting JSON string from URL
            JSONObject json = RequestUtilities.getJSONfromURL(reqURL);

            // A missing status or status_code throws JSONException, which jumps to the catch and
            // leaves alertList empty and statusCode 0.
            JSONObject statusCodeObj = json.getJSONObject(TAG_STATUS);
            statusCode = statusCodeObj.getInt(TAG_STATUS_CODE);

            // If alerts is missing, the status code already read is kept but no alerts are added.
            JSONArray ae = json.getJSONArray(TAG_ALERTS);

            for (int i = 0; i < ae.length(); i++) {
                JSONObject c = ae.getJSONObject(i);

                alertObject = new Alert();
                // optString gives "" for a missing key, and parseBoolean returns false for
                // anything but "true" in any case, so a missing flag reads as false.
                alertObject.setActive(Boolean.parseBoolean(c.optString("active")));
                // Only the first id of alert_devices is kept. An empty array throws JSONException,
                // which ends the loop and keeps only the alerts added before it.
                alertObject.setAlertDeviceId(c.getJSONArray("alert_devices").getInt(0));
                ArrayList<Integer> tempDays = new ArrayList<Integer>();
                // Each element must convert to an int, or getInt throws JSONException and ends
                // parsing.
                for(int d = 0; d < c.getJSONArray("days").length(); d++)
                {
                    tempDays.add(c.getJSONArray("days").getInt(d));
                }
                alertObject.setDays(tempDays);

                ArrayList<Integer> tempDirs = new ArrayList<Integer>();
                for(int d = 0; d < c.getJSONArray("directions").length(); d++)
                {
                    tempDirs.add(c.getJSONArray("directions").getInt(d));
                }
                alertObject.setDirections(tempDirs);

                alertObject.setEnabled(Boolean.parseBoolean(c.optString("enabled")));
                // Times are cut by position, characters 0-1 and 3-4, so "07:30" gives hour 7 and
                // minute 30. A value shorter than five characters throws
                // StringIndexOutOfBoundsException, which the catch below does not handle.
                alertObject.setToHour(Integer.parseInt(c.optString("end_time").substring(0, 2)));
                // Non-digit characters at these positions make parseInt throw
                // NumberFormatException, which the JSONException handler does not catch either.
                alertObject.setToMinute(Integer.parseInt(c.optString("end_time").substring(3, 5)));
                alertObject.setFromHour(Integer.parseInt(c.optString("start_time").substring(0, 2)));
                alertObject.setFromMinute(Integer.parseInt(c.optString("start_time").substring(3, 5)));
                // optInt returns 0 for a missing key, so an absent frequency, id, threshold,
                // profile_id or spot_id comes through as 0.
                alertObject.setFrequency(c.optInt("frequency"));
                alertObject.setAlertId(c.optInt("id"));
                alertObject.setForecast(Boolean.parseBoolean(c.optString("is_extended_fx")));
                alertObject.setWindMax(c.optInt("max_threshold"));
                alertObject.setWindMin(c.optInt("min_threshold"));
                alertObject.setProfileId(c.optInt("profile_id"));
                alertObject.setSpotId(c.optInt("spot_id"));
                // The alert's name is filled from the response's spot_name field.
                alertObject.setAlertName(c.optString("spot_name"));
                alertObject.setTrigger(c.optString("trigger"));

                alertList.add(alertObject);
                alertObject = null;
            }

        } catch (JSONException e) {
            // Parse errors are only logged; onPostExecute still runs and posts the alerts
            // collected so far with the status code read so far.
            Log.e("GetAlertsRequest", "Error parsing data " + e.toString());
        }

        // Returns the status code in decimal, for example "0" when no status was read.
        return String.valueOf(statusCode);
    }
}
