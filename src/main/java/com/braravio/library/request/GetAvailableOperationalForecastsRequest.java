/*
 * Fetches the operational forecasts for a bounding box or a point, turns each entry into an
 * OperationalForecast holding an id and a name, and posts the list to the caller's Handler.
 * onPreExecute creates a fresh list on the UI thread, doInBackground fills it on the worker
 * thread, and onPostExecute sends the status code as msg.what with a two-element list of a tag
 * string and the forecasts. Both modes call the same endpoint and differ only in their query
 * parameters.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.OperationalForecast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAvailableOperationalForecastsRequest extends AsyncTask<String, Void, String> {

    protected Context context;
    private Handler handler;

    /**
     * Created only in onPreExecute, so the task must be started through execute, which runs
     * onPreExecute before doInBackground; otherwise the add below meets a null list.
     */
    private ArrayList<OperationalForecast> availableOperationalForecasts;
    private List resultObject = new ArrayList();

    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";

    private String token = "";
    private int statusCode = 0;
    private String apiKey = "";

    public GetAvailableOperationalForecastsRequest(Context _ctx, Handler _handler) {
        context = _ctx;
        handler = _handler;
    }

    @Override
    protected void onPreExecute() {
        availableOperationalForecasts = null;
        availableOperationalForecasts = new ArrayList<>();
    }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        msg.what = statusCode;
        resultObject.clear();
        resultObject.add("GetAvailableOperationalForecastsRequest");
        resultObject.add(availableOperationalForecasts);
        msg.obj = resultObject;

        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... args) {
        apiKey = args[0];
        token = args[1];
        String reqURL = "";
        HashMap<String, String> hm = new HashMap<String, String>();

        // Mode "12" needs max_lat, max_lon, min_lat and min_lon at args 3 to 6, and mode "13"
        // needs lat and lon at args 3 and 4. Any other code leaves reqURL empty.
        if(args[2].equalsIgnoreCase("12")) {
            hm.put("max_lat", args[3]);
            hm.put("max_lon", args[4]);
            hm.put("min_lat", args[5]);
            hm.put("min_lon", args[6]);

            reqURL = UrlBuilderLib.getInstance().getUrl(context,
                    "/wxengine/rest/forecast/getAvailableOperationalForecasts",
                    apiKey,
                    token,
                    hm);
        } else if(args[2].equalsIgnoreCase("13")) {
            hm.put("lat", args[3]);
            hm.put("lon", args[4]);

            reqURL = UrlBuilderLib.getInstance().getUrl(context,
                    "/wxengine/rest/forecast/getAvailableOperationalForecasts",
                    apiKey,
                    token,
                    hm);
        }
        Log.d("GetAvailableOperationalForecastsRequest", reqURL);

        try {
            // getting JSON string from URL
            JSONObject json = RequestUtilities.getJSONfromURL(reqURL);

            // A missing status block throws JSONException, leaving statusCode 0 and the list
            // empty.
            JSONObject statusCodeObj = json.getJSONObject(TAG_STATUS);
            statusCode = statusCodeObj.getInt(TAG_STATUS_CODE);

            JSONArray f = json.getJSONArray("forecasts");

            for (int i = 0; i < f.length(); i++) {
                OperationalForecast of = new OperationalForecast();
                JSONObject c = f.getJSONObject(i);

                // A missing forecast_id becomes 0 and a missing name becomes "Unknown Forecast",
                // so every entry has an id and a displayable name.
                of.setForecastId(c.optInt("forecast_id", 0));
                of.setForecastName(c.optString("forecast_name", "Unknown Forecast"));
                availableOperationalForecasts.add(of);
            }

        } catch (JSONException e) {
            // Only JSONException is caught here; any other exception propagates out of
            // doInBackground.
            Log.e("GetAvailableOperationalForecastsRequest", "Error parsing data " + e.toString());
        }

        return String.valueOf(statusCode);
    }
}
