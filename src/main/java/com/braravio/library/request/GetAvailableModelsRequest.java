/*
 * Looks up the available forecast models in one of three ways chosen by a mode code, parses each
 * entry into a Models with its list of ModelRuns, and posts the list to a Handler. The static
 * getAvailableModelsSync does the whole fetch and parse, so it can also be called directly; it
 * fills the list it is given and returns the status code as a string. doInBackground calls it with
 * this task's context and list. onPostExecute parses that string back into an int for msg.what and
 * sends a two-element list holding a tag string and the models.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.ModelRuns;
import com.braravio.library.data.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAvailableModelsRequest extends AsyncTask<String, Void, String> {

    protected Context context;
    private Handler handler;

    /**
     * Per instance; each post fills this request's own object.
     */
    private List resultObject = new ArrayList();
    /**
     * Filled on the worker thread by getAvailableModelsSync and handed to the Handler in
     * onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    private List<Models> availableModels = new ArrayList<>();

    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_MODEL_SUMMARY = "model_summary";
    private static final String TAG_MODEL_NAME = "model_name";
    private static final String TAG_MODEL_SHORT_NAME = "model_short_name";
    private static final String TAG_MODEL_RUN = "model_runs";
    private static final String TAG_MODEL_ID = "model_id";
    private static final String TAG_MODEL_IS_PREMIUM = "is_premium";
    private static final String TAG_MODEL_UPGRADE_AVAILABLE = "upgrade_available";

    public GetAvailableModelsRequest(Context _ctx, Handler _handler) {
        context = _ctx;
        handler = _handler;
    }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        // result always comes from String.valueOf(statusCode), so parseInt gets a decimal integer;
        // "0" means no status was read.
        msg.what = Integer.parseInt(result);
        resultObject.clear();
        resultObject.add("GetAvailableModelsRequest");
        resultObject.add(availableModels);
        msg.obj = resultObject;

        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... args) {
        return getAvailableModelsSync(context, availableModels, args);
    }

    /**
     * args layout: index 0 is the API key, 1 the token, 2 the mode code, and the mode's own values
     * start at index 3. Models are appended to the caller's list without clearing it, so reusing a
     * list accumulates entries.
     */
    public static String getAvailableModelsSync(Context ctx, List<Models> availableModels, String... args) {
        int statusCode = 0;
        String apiKey = args[0];
        String token = args[1];

        String reqURL = "";
        HashMap<String, String> hm = new HashMap<String, String>();

        // Mode "6" is a bounding box and needs seven args, with max_lat, max_lon, min_lat and
        // min_lon at indexes 3 to 6. Mode "7" takes lat and lon at 3 and 4, and mode "8" a spot id
        // at 3.
        if(args[2].equalsIgnoreCase("6")) {
            hm.put("max_lat", args[3]);
            hm.put("max_lon", args[4]);
            hm.put("min_lat", args[5]);
            hm.put("min_lon", args[6]);

            reqURL = UrlBuilderLib.getInstance().getUrl(ctx, "/wxengine/rest/model/getAvailableModelsByArea",
                    apiKey, token, hm);
        } else if(args[2].equalsIgnoreCase("7")) {
            hm.put("lat", args[3]);
            hm.put("lon", args[4]);

            reqURL = UrlBuilderLib.getInstance().getUrl(ctx, "/wxengine/rest/model/getAvailableModelsByLatLon",
                    apiKey, token, hm);
        } else if(args[2].equalsIgnoreCase("8")) {
            hm.put("spot_id", args[3]);

            reqURL = UrlBuilderLib.getInstance().getUrl(ctx, "/wxengine/rest/model/getAvailableModelsBySpot",
                    apiKey, token, hm);
        }
        // With any other mode code reqURL stays empty but is still requested; if that request
        // throws, the exception is caught below and "0" is returned.
        Log.d("GetAvailableModelsRequest", reqURL);

        try {
            // getting JSON string from URL
            JSONObject json = RequestUtilities.getJSONfromURL(reqURL);

            JSONObject statusCodeObj = json.getJSONObject(TAG_STATUS);
            statusCode = statusCodeObj.getInt(TAG_STATUS_CODE);

            JSONArray ms = json.getJSONArray(TAG_MODEL_SUMMARY);

            for (int i = 0; i < ms.length(); i++) {
                Models model = new Models();
                JSONObject c = ms.getJSONObject(i);

                // A missing model_id is stored as the string "-1".
                model.setModelID(String.valueOf(c.optInt(TAG_MODEL_ID, -1)));
                model.setModelName(c.optString(TAG_MODEL_NAME, ""));
                model.setModelShortName(c.optString(TAG_MODEL_SHORT_NAME, ""));
                // optDouble returns NaN when overlap_percent is absent.
                model.setOverlapPercent(c.optDouble("overlap_percent"));
                // The time zone is read from the top level of the response, so every model gets
                // the same values. If it is absent, getString throws JSONException, which ends the
                // loop and keeps only the models already added.
                model.setLocalTimeZone(json.getString("local_timezone"));
                model.setLocalTimeZoneShort(json.getString("local_timezone_short"));
                model.setIsPremium(c.optBoolean(TAG_MODEL_IS_PREMIUM, false));
                model.setUpgradeAvailable(c.optBoolean(TAG_MODEL_UPGRADE_AVAILABLE, false));

                ArrayList<ModelRuns> modelRuns = new ArrayList<ModelRuns>();
                // model_runs is required: if it is missing, getJSONArray throws and this model and
                // all later ones are skipped. The array is looked up again for every field.
                for (int j = 0; j < c.getJSONArray(TAG_MODEL_RUN).length(); j++) {
                    ModelRuns mr = new ModelRuns();
                    // Missing run fields come through as "" for strings and 0 for ints.
                    mr.setEndTimeLocal(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("end_time_local"));
                    mr.setEndTimeUtc(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("end_time_utc"));
                    mr.setModelRunId(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optInt("model_run_id"));
                    mr.setModelRunName(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("model_run_name"));
                    mr.setModelRunTimeUtc(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("model_run_time_utc"));
                    mr.setStartTimeUtc(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("start_time_utc"));
                    mr.setStartTimeLocal(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("start_time_local"));
                    mr.setTimeStep(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optInt("time_step"));

                    modelRuns.add(mr);
                }

                model.setModelRuns(modelRuns);
                // A model is added only after all its runs are parsed, so a failure inside one
                // model leaves no partial entry in the list.
                availableModels.add(model);
            }

        } catch (JSONException e) {
            Log.e("GetAvailableModelsRequest", "Error parsing data " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(statusCode);
    }
}
