/*
 * Fetches profiles with their containers and posts them to a Handler as a Profiles object that
 * holds a Status and a list of Profile. doInBackground takes the API key and token from the first
 * two arguments and, when a third is given, sends it as profile_id. It parses each profile and its
 * containers, picking an options class by container type. The message is sent directly from
 * doInBackground, which returns null, and there is no onPostExecute override.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.BriefingContainerOptions;
import com.braravio.library.data.Container;
import com.braravio.library.data.DefaultContainerOptions;
import com.braravio.library.data.MapContainerOptions;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.braravio.library.data.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListRequest extends AsyncTask<String, Void, JSONObject> {
	private Handler mHandler;
	private Context context;
	private String token = "";
	private String apiKey = "";

	public ProfileListRequest(Context applicationContext, Handler handler) {
		this.context = applicationContext;
		mHandler = handler;
	}

	@Override
	public JSONObject doInBackground(String... arg0) {
		apiKey = arg0[0];
		token = arg0[1];

		String url = "";

		// If we have a profile ID
		if (arg0.length > 2) {
			// We need to add it to the parameters
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("profile_id", arg0[2]);
			// Now build the URL
			url = UrlBuilderLib.getInstance().getUrl(context,
					"/wxengine/rest/profile/getProfiles", apiKey, token, params);
		} else {
			// Catch all of the profiles
			url = UrlBuilderLib.getInstance().getUrl(context,
					"/wxengine/rest/profile/getProfiles", apiKey, token, null);
		}

		Profile temp;
		// Created before the try, so a Profiles object is still sent when parsing fails; its
		// status or profile list is then left unset.
		Profiles profiles = new Profiles();
		// Attached to profiles only after every profile has parsed, so one bad profile drops the
		// whole list rather than sending part of it.
		ArrayList<Profile> pList = new ArrayList<Profile>();
		
		try {
			JSONObject returnedData = (JSONObject) RequestUtilities
					.getJSONfromURL(url);
			
			com.braravio.library.data.Status tempStatus = new com.braravio.library.data.Status();
			
			JSONObject statusObj = returnedData.getJSONObject("status");
			tempStatus.setStatusCode(statusObj.getInt("status_code"));
			tempStatus.setStatusMessage(statusObj.getString("status_message"));
			
			profiles.setStatus(tempStatus);
			
			JSONArray pJSONArray = returnedData.getJSONArray("profiles");
			
			Log.d("CalvaRix", pJSONArray.toString(4));
			
			for(int i = 0; i < pJSONArray.length(); i++){ // loop through each json profile
				JSONObject currentProfileJSON = pJSONArray.getJSONObject(i);
				temp = new Profile();
				temp.setProfileID(currentProfileJSON.getInt("profile_id"));
				// These fields are read with get, so any missing key aborts the whole parse.
				// follower_count is the only optional field and is checked with has first.
				temp.setMaster(currentProfileJSON.getBoolean("master"));
				temp.setName(currentProfileJSON.getString("name"));
				temp.setAlertsEnabled(currentProfileJSON.getBoolean("alerts_enabled"));
				temp.setMyProfile(currentProfileJSON.getBoolean("my_profile"));
				temp.setCreatedBy(currentProfileJSON.getString("created_by"));
				temp.setDateCreated(currentProfileJSON.getString("date_created"));
				temp.setViews(currentProfileJSON.getInt("views"));
				temp.setActivity(currentProfileJSON.getString("activity"));
				temp.setSpotCount(currentProfileJSON.getInt("spot_count"));
				if(currentProfileJSON.has("follower_count")){
					temp.setFollowerCount(currentProfileJSON.getInt("follower_count"));
				}
				temp.setCurrentCondCount(currentProfileJSON.getInt("current_cond_count"));
				temp.setModelTableCount(currentProfileJSON.getInt("model_table_count"));
				
				JSONArray containers = currentProfileJSON.getJSONArray("containers");
				List<Container> ctemp = new ArrayList<Container>();
				
				for(int j = 0; j < containers.length(); j++){
					JSONObject container = containers.getJSONObject(j);
					Container o = new Container();
					
					o.setContainerId(container.getInt("container_id"));
					o.setContainerTypeId(container.getString("container_type_id"));
					o.setContainerName(container.getString("container_name"));
					
					//determine the correct options class to use
					if(container.getString("container_type_id").equals("Map")){
						o.setOptions(new MapContainerOptions(container.getString("options")));
					} else if (container.getString("container_type_id").equals("Operational Forecast")){
						o.setOptions(new BriefingContainerOptions(container.getString("options")));
					} else {
						o.setOptions(new DefaultContainerOptions(container.getString("options")));
					}
					
					o.setFlowviewOptions(container.getString("flowview_options"));
					ctemp.add(o);
				}
				
				temp.setContainers(ctemp);
				
				pList.add(temp);
			}
			
			profiles.setProfiles(pList);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		
		Message msg = new Message();
		// what is left at 0, so the handler must use the Status inside the object to tell success
		// from failure.
		msg.obj = profiles;
		mHandler.sendMessage(msg);
		// Nothing is returned because the result has already gone out through the handler.
		return null;
	}
}
