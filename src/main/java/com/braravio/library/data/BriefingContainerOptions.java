/*
 * Reads an optional integer forecastId from the raw JSON options into the options map.
 */
package com.braravio.library.data;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BriefingContainerOptions extends ContainerOptions {

    public BriefingContainerOptions(String raw) {
        super(raw);
    }

    @Override
    protected void parseOptions() {
        options = new HashMap<String, Object>();

        // The key is always put into the map; -1 stays when forecastId is absent, when the JSON
        // cannot be parsed, or when the value is not an integer.
        int forecastId = -1;

        try {
            JSONObject jsonObject = new JSONObject(rawOptions);

            if (jsonObject.has("forecastId"))
                forecastId = jsonObject.getInt("forecastId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        options.put("forecastId", forecastId);
    }
}
