/*
 * Fetches one model's data points, either for a spot or for a lat/lon point, and posts them to a
 * Handler wrapped in a single ModelData. doInBackground reads the model name, builds a
 * ModelDataObject for each entry of model_data with a default for every missing field, gathers
 * them in a new ModelData kept in md, and returns the status code. onPostExecute sends that code
 * as msg.what and, as msg.obj, a list holding a tag string and md.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetModelDataRequest extends AsyncTask<String, Void, String> {

    protected Context context;
    private Handler handler;

    private List resultObject = new ArrayList();
    /**
     * Used only as a working list while parsing; after it is handed to md it is set to null, so
     * the data is reachable only through md.
     */
    private ArrayList<ModelDataObject> mda;
    /**
     * Stays null until both model_name and model_data are read, so a failure before that point
     * posts null as the payload.
     */
    private ModelData md;

    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";

    private String token = "";
    private int statusCode = 0;
    private String apiKey = "";

    public GetModelDataRequest(Context _ctx, Handler _handler) {
        context = _ctx;
        handler = _handler;
    }

    @Override
    protected void onPreExecute() { }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        msg.what = statusCode;
        resultObject.clear();
        resultObject.add("GetModelDataRequest");
        resultObject.add(md);
        msg.obj = resultObject;

        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... args) {
       apiKey = args[0];
       token = args[1];

        String reqURL = "";
        HashMap<String, String> hm = new HashMap<>();

        // Mode "9" takes the spot id at args 3 and the model id at 4; mode "10" takes lat, lon and
        // model id at 3, 4 and 5. Any other code leaves reqURL empty.
        if(args[2].equalsIgnoreCase("9")) {
            hm.put("spot_id", args[3]);
            hm.put("model_id", args[4]);

            reqURL = UrlBuilderLib.getInstance().getUrl(context,
                    "/wxengine/rest/model/getModelDataBySpot",
                    apiKey,
                    token,
                    hm);
        } else if(args[2].equalsIgnoreCase("10")) {
            hm.put("lat", args[3]);
            hm.put("lon", args[4]);
            hm.put("model_id", args[5]);

            reqURL = UrlBuilderLib.getInstance().getUrl(context,
                    "/wxengine/rest/model/getModelDataByLatLon",
                    apiKey,
                    token,
                    hm);
        }
        Log.d("GetModelDataRequest", reqURL);

        try {
            // getting JSON string from URL
            JSONObject json = RequestUtilities.getJSONfromURL(reqURL);

            JSONObject statusCodeObj = json.getJSONObject(TAG_STATUS);
            statusCode = statusCodeObj.getInt(TAG_STATUS_CODE);

            // Read before the data array so the name can be copied into every entry; if it is
            // missing, getString throws and md stays null.
            String model_name = json.getString("model_name");

            JSONArray m = json.getJSONArray("model_data");

            try {
                if (mda != null) {
                    for (ModelDataObject m2 : mda) {
                        m2 = null;
                    }
                    mda.clear();
                    mda = null;
                }
                if(md != null){
                    md = null;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // A new list and ModelData are built on each call. md gets its name before the loop,
            // so the name is set even when model_data is empty.
            mda = new ArrayList<>();
            md = new ModelData();
            md.setModelName(model_name);
            for (int i = 0; i < m.length(); i++) {
                JSONObject c = m.getJSONObject(i);
                ModelDataObject mdo = new ModelDataObject();

                // Missing numbers get fixed defaults: -1 for most measurements, -100 for temp, and
                // 0 for lat, lon, wind_dir and model_run_id.
                mdo.setCloud_cover(c.optDouble("cloud_cover", -1));
                mdo.setLatitude(c.optDouble("lat", 0));
                mdo.setLongitude(c.optDouble("lon", 0));
                mdo.setMax_wind_speed(c.optDouble("max_wind_speed", -1));
                mdo.setModel_id(c.optInt("model_id", -1));
                // Every entry takes the model name from the top level of the response, not from
                // its own object.
                mdo.setModel_name(model_name);
                mdo.setModel_run_id(c.optInt("model_run_id", 0));
                mdo.setModel_run_name(c.optString("model_run_name", ""));
                mdo.setModel_run_time_local(c.optString("model_time_local", ""));
                mdo.setModel_run_time_utc(c.optString("model_run_time_utc", ""));
                mdo.setPrecip_type(c.optString("precip_type", ""));
                mdo.setPressure(c.optDouble("pres", -1));
                mdo.setRelative_humidity(c.optDouble("relative_humidity", -1));
                mdo.setTemperature(c.optDouble("temp", -100));
                mdo.setTotal_precip(c.optDouble("total_precip", -1));
                mdo.setWave_dir(c.optInt("wave_direction", -1));
                mdo.setWave_height(c.optDouble("wave_height", -1));
                mdo.setWave_period(c.optDouble("wave_period", -1));
                mdo.setWind_dir(c.optInt("wind_dir", 0));
                mdo.setWind_dir_text(c.optString("wind_dir_txt", ""));
                mdo.setWind_gust(c.optDouble("wind_gust", -1));
                mdo.setWind_speed(c.optDouble("wind_speed", -1));
                mdo.setModel_time_utc(c.optString("model_time_utc", ""));
                mda.add(mdo);
            }
            // Reached only after the whole array parses, so a failure partway leaves md named but
            // with no model data set.
            md.setModelData(mda);
            mda = null;
        } catch (JSONException e) {
            Log.e("GetModelDataRequest", "Error parsing data " + e.toString());
        } catch (Exception e) {
            Log.e("GetModelDataRequest", "Error parsing data " + e.toString());
        }

        // onPostExecute reads the statusCode field rather than this return value; the two are
        // equal.
        return String.valueOf(statusCode);
    }
}
