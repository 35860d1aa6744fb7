/*
 * Parses a map container's JSON into nested maps: top-level view settings first, then an
 * "overlays" map. That map gets fx settings only in "fx" mode, markers always, sst and radar
 * flags, and the onsite-report duration as an index. A missing required key throws JSONException,
 * which is only printed, leaving options with the entries put before the failure and no "overlays"
 * entry.
 */
package com.braravio.library.data;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerOptions extends ContainerOptions {

    /**
     * The three onsite-report durations in minutes that parseOptions accepts, mapped to indexes 0,
     * 1 and 2 in that order.
     */
    public static final int DURATION_ZERO = 4320;
    public static final int DURATION_ONE = 2880;
    public static final int DURATION_TWO = 1440;

    public MapContainerOptions(String raw) {
        super(raw);
    }

    @Override
    protected void parseOptions() {

        options = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(rawOptions);
            options.put("zoom", jsonObject.getInt("zoom"));
            options.put("mapBackground", jsonObject.getString("mapBackground"));
            options.put("lat", jsonObject.getDouble("lat"));
            options.put("lon", jsonObject.getDouble("lon"));
            options.put("mapMode", jsonObject.getString("mapMode"));

            JSONObject overlayObject = jsonObject.getJSONObject("overlays");

            // Overlays item
            HashMap<String, Object> overlays = new HashMap<String, Object>();
            // getString guarantees the cast; when the mode is not "fx", any fx object in the JSON
            // is ignored.
            if (((String) options.get("mapMode")).equals("fx")) {

                // Overlays item - FX
                HashMap<String, Object> fx = new HashMap<String, Object>();

                JSONObject fxObject = overlayObject.getJSONObject("fx");
                fx.put("modelId", fxObject.getString("modelId"));
                fx.put("param", fxObject.getInt("param"));

                overlays.put("fx", fx);
            }

            // Overlays item - Markers
            HashMap<String, Object> markers = new HashMap<String, Object>();
            // loc and data stay empty when markers is absent, so overlays always holds "markers"
            // with two maps that may be empty.
            HashMap<String, Object> loc = new HashMap<String, Object>();
            HashMap<String, Object> data = new HashMap<String, Object>();

            if (overlayObject.has("markers")) {

                JSONObject markersObject = overlayObject.getJSONObject("markers");
                JSONArray loc_array = markersObject.getJSONArray("loc");
                JSONArray data_array = markersObject.getJSONArray("data");

                // Elements become keys item0, item1 and so on in a HashMap, so their order
                // survives only in the key names, not in iteration order.
                for (int i = 0; i < loc_array.length(); i++) {
                    loc.put("item" + i, loc_array.getInt(i));
                }

                for (int i = 0; i < data_array.length(); i++) {
                    data.put("item" + i, data_array.getInt(i));
                }
            }

            markers.put("loc", loc);
            markers.put("data", data);
            overlays.put("markers", markers);

            // Overlays item - SST
            if (overlayObject.has("sst")) {
                // Only the presence of the key counts; its JSON value is never read, and the same
                // holds for radar.
                overlays.put("sst", true);
            }

            // Overlays item - radar
            if (overlayObject.has("radar")) {
                overlays.put("radar", true);
            }

            if (overlayObject.has("onsite-reports")) {
                HashMap<String, Object> onsite_reports = new HashMap<String, Object>();

                JSONObject onsite_object = overlayObject.getJSONObject("onsite-reports");
                // For example, 2880 becomes index 1; any other value leaves the inner map empty
                // while "onsite-reports" is still added.
                int duration = onsite_object.getInt("time_start_offset_minutes");

                // Convert duration to index parameter.
                if (duration == DURATION_ZERO) {
                    onsite_reports.put("time_start_offset_minutes", 0);
                } else if (duration == DURATION_ONE) {
                    onsite_reports.put("time_start_offset_minutes", 1);
                } else if (duration == DURATION_TWO) {
                    onsite_reports.put("time_start_offset_minutes", 2);
                }

                overlays.put("onsite-reports", onsite_reports);
            }

            // Load into options
            options.put("overlays", overlays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
