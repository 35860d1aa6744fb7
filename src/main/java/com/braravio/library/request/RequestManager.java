/*
 * Singleton facade that turns typed calls into positional string arguments for the AsyncTask
 * request classes in this package. Each call starts one new task and hands it the caller's Handler
 * for the result. Most methods read the stored token from WFHelper at call time and pass apiKey,
 * token and a request-type code as the first three arguments, while the profile and container
 * methods take the token as a parameter instead. Tasks started with execute() run one after
 * another on AsyncTask's serial executor, while those started with
 * executeOnExecutor(THREAD_POOL_EXECUTOR) can run in parallel with them. A call made before a
 * token has been stored passes whatever WFHelper returns at that moment.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.braravio.library.WFHelper;

import java.util.HashMap;

public class RequestManager {

	/**
	 * Request-type codes passed as strings to the task classes, usually at argument index 2; the
	 * value "6" is used both for SPOT_SET_SEARCH_TYPE_TIDES and for MODEL_GET_AVAILABLE_AREA,
	 * which go to different task classes.
	 */
	public static final String SPOT_SET_SEARCH_TYPE_SEARCH = "1";
	public static final String SPOT_SET_SEARCH_TYPE_ZOOMLEVEL = "2";
	public static final String SPOT_SET_SEARCH_TYPE_LATLON = "3";
	public static final String SPOT_SET_SEARCH_TYPE_LIST = "4";
	public static final String SPOT_SET_SEARCH_TYPE_PROFILE = "5";	
	public static final String SPOT_SET_SEARCH_TYPE_TIDES = "6";		

	
	public static final String MODEL_GET_AVAILABLE_AREA = "6";
	public static final String MODEL_GET_AVAILABLE_LATLON = "7";
	public static final String MODEL_GET_AVAILABLE_SPOT = "8";
	public static final String MODEL_GET_MODEL_BY_SPOT = "9";
	public static final String MODEL_GET_MODEL_BY_LATLON = "10";

	public static final String MEMBER_ADD_MEMBER = "11";

	public static final String AVAILABLE_OPERATIONAL_FORECASTS_BY_AREA = "12";
	public static final String AVAILABLE_OPERATIONAL_FORECASTS_BY_LATLON = "13";
	public static final String OPERATIONAL_FORECAST_BY_ID = "14";

	public static final String ALERT_GET_ALERT_HISTORY = "15";
	public static final String ALERT_REGISTER_ANDROID_DEVICE = "16";
	public static final String ALERT_UNREGISTER_ANDROID_DEVICE = "17";
	public static final String ALERT_GET_ALERT_DEVICES = "18";
	public static final String ALERT_ADD_ALERT = "19";
	public static final String ALERT_UPDATE_ALERT = "20";
	public static final String ALERT_DELETE_ALERT = "21";
	public static final String ALERT_GET_ALERTS = "22";
	
	public static final String PROFILES_GET_PROFILES = "23";
	public static final String PROFILES_ADD_PROFILE= "24";
	public static final String PROFILES_UPDATE_PROFILE= "25";
	public static final String PROFILES_DELETE_PROFILE= "26";
	public static final String PROFILES_ADD_SPOT= "27";
	public static final String PROFILES_REMOVE_SPOT= "28";

	
	public static final String TIDES_GET_TIDES = "29";
	public static final String TIDES_GET_TIDE_DETAIL = "30";

	
	
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance() as the
	 * only way to reach it.
	 */
	private static RequestManager instance = new RequestManager();

	private RequestManager() {
	}

	public static RequestManager getInstance() {
		return instance;
	}

	/**
	 * Get a token from our server. If a token is already stored, it is sent
	 * to the handler right away.
	 * 
	 * @param context
	 *            the context of the application.
	 * @param apiKey
	 * @param handler
	 *            callback to handle when the task is complete.
	 */
	public void getToken(Context context, String apiKey, Handler handler) {

		/**
		 * If no token is stored yet, request one before continuing on.
		 */
		if (TextUtils.isEmpty(WFHelper.getInstance().getToken(context))) {
			Log.d("CalvaRix library ", "empty token");
			// With no stored token, GetTokenRequest is started with only the apiKey and reports to
			// the same handler.
			GetTokenRequest getTokenTask = new GetTokenRequest(context, handler);
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey);
		} else {
			// A stored token is delivered without any network call: what is 0 and obj is the token
			// string, queued to the handler like a task result.
			Message m = new Message();
			m.what = 0;
			m.obj = WFHelper.getInstance().getToken(context);
			handler.sendMessage(m);
		}

	}

	/**
	 * If no token is stored, fetch a new one; otherwise check the stored
	 * token.
	 * 
	 * @param context
	 * @param apiKey
	 * @param handler
	 */
	public void checkToken(Context context, String apiKey, Handler handler) {

		// Logs only whether a token exists, never its value.
		Log.d("checkToken", "token(before)=" + (TextUtils.isEmpty(WFHelper.getInstance().getToken(context)) ? "empty" : "present"));

		/**
		 * If the stored token is currently empty, then we should fetch a new
		 * token. Otherwise, check the existing token
		 */
		if (TextUtils.isEmpty(WFHelper.getInstance().getToken(context))
				) {
			
			// An empty token has nothing to check, so a new one is requested instead and the
			// handler receives that task's result.
			GetTokenRequest getTokenTask = new GetTokenRequest(context, handler);
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey);
		} else {
			// CheckTokenRequest gets the apiKey and the stored token as its two arguments.
			CheckTokenRequest checkTokenTask = new CheckTokenRequest(context,
					handler);
			checkTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey,
					WFHelper.getInstance().getToken(context));
		}

	}

	public void authUser(Context context, String apiKey, String email,
			String password, Handler handler) {

		// No request-type code here: the arguments are apiKey, token, email and password.
		AuthUserRequest authTask = new AuthUserRequest(context, handler);
		authTask.execute(apiKey, WFHelper.getInstance().getToken(context),
				email, password);
	}

	public void getSpotSetBySearch(Context context, String apiKey,
			String searchTerm, Handler handler) {

		// The search term is passed unchanged after the search type code.
		SpotSetRequest spotSetTask = new SpotSetRequest(context, handler);
		spotSetTask.execute(apiKey, WFHelper.getInstance().getToken(context),
				SPOT_SET_SEARCH_TYPE_SEARCH,
				searchTerm);
	}

	public void getSpotSetByZoomLevel(Context context, String apiKey,
			Double sw_lat, Double sw_lon, Double ne_lat, Double ne_lon,
			int zoomLevel, int p, int q, Handler handler) {
		// Argument order after the type code: south-west lat and lon, north-east lat and lon, zoom
		// level, then p and q. String.valueOf turns each Double into its decimal text, e.g. 52.5
		// becomes "52.5", and a null Double into "null".
		SpotSetRequest spotSetTask = new SpotSetRequest(context, handler);
		spotSetTask.execute(
				apiKey,
				WFHelper.getInstance().getToken(context),
				SPOT_SET_SEARCH_TYPE_ZOOMLEVEL,

				String.valueOf(sw_lat), String.valueOf(sw_lon),
				String.valueOf(ne_lat), String.valueOf(ne_lon),
				String.valueOf(zoomLevel), String.valueOf(p), String.valueOf(q));
	}

	public void getSpotSetByList(Context context, String apiKey,
			String spotList, Handler handler) {
		SpotSetRequest spotSetTask = new SpotSetRequest(context, handler);
		// The spot list string is passed as given, with no splitting or checking.
		spotSetTask.execute(apiKey, WFHelper.getInstance().getToken(context),
				SPOT_SET_SEARCH_TYPE_LIST,
				spotList);
	}

	public void getSpotSetByProfile(Context context, String apiKey,
			int profileId, Handler handler) {
		SpotSetRequest spotSetTask = new SpotSetRequest(context, handler);
		// The profile id is sent as decimal text, e.g. 12 becomes "12".
		spotSetTask.execute(apiKey, WFHelper.getInstance().getToken(context),
				SPOT_SET_SEARCH_TYPE_PROFILE,
				String.valueOf(profileId));
	}

	public void getSpotSetByLatLon(Context context, String apiKey, Double lat,
			Double lon, Handler handler) {
		SpotSetRequest spotSetTask = new SpotSetRequest(context, handler);
		// Latitude then longitude, each converted with String.valueOf.
		spotSetTask.execute(apiKey, WFHelper.getInstance().getToken(context),
				SPOT_SET_SEARCH_TYPE_LATLON,
				String.valueOf(lat), String.valueOf(lon));
	}
	
	
	
	public void getTideSpotSetByLatLon(Context context, String apiKey, Double lat,
			Double lon, Handler handler) {
		SpotSetRequest spotSetTask = new SpotSetRequest(context, handler);
		// Same arguments as getSpotSetByLatLon but with the tides type code, and started on the
		// thread pool so it does not wait behind tasks queued with execute().
		spotSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, WFHelper.getInstance().getToken(context),
				SPOT_SET_SEARCH_TYPE_TIDES,
				String.valueOf(lat), String.valueOf(lon));
	}


	public void getWindGraphBySpotId(Context context, String apiKey,
			int spotId, Double time, String unit, Double min_vel,
			Double max_vel, String group, String type, boolean filter,
			String startDate, String endDate, int width, int height,
			Handler handler) {

		GetGraphRequest getGraphTask = new GetGraphRequest(context, handler);
		// Sixteen positional arguments and no type code: spotId sits at index 2, the filter flag
		// becomes "true" or "false", and the last two are always "raw" and "true".
		getGraphTask.execute(apiKey, WFHelper.getInstance().getToken(context),
				String.valueOf(spotId), String.valueOf(time), unit,
				String.valueOf(min_vel), String.valueOf(max_vel), group, type,
				String.valueOf(filter), startDate, endDate,
				String.valueOf(width), String.valueOf(height), "raw", "true");

	}

	public void getAvailableModelsBySpot(Context context, String apiKey,
			int spotId, Handler handler) {

		GetAvailableModelsRequest getAvailableModelsRequest = new GetAvailableModelsRequest(
				context, handler);
		// The spot id follows the available-by-spot type code.
		getAvailableModelsRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				MODEL_GET_AVAILABLE_SPOT, String.valueOf(spotId));
	}

	public void getAvailableModelsByLatLon(Context context, String apiKey,
			Double latitude, Double longitude, Handler handler) {

		GetAvailableModelsRequest getAvailableModelsRequest = new GetAvailableModelsRequest(
				context, handler);
		// Latitude then longitude after the available-by-latlon type code.
		getAvailableModelsRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				MODEL_GET_AVAILABLE_LATLON, String.valueOf(latitude),
				String.valueOf(longitude));

	}

	public void getAvailableModelsByArea(Context context, String apiKey,
			Double n_lat, Double n_lon, Double s_lat, Double s_lon,
			Handler handler) {

		GetAvailableModelsRequest getAvailableModelsRequest = new GetAvailableModelsRequest(
				context, handler);
		// Corner order is n_lat, n_lon, s_lat, s_lon, matching the parameter order.
		getAvailableModelsRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				MODEL_GET_AVAILABLE_AREA, String.valueOf(n_lat),
				String.valueOf(n_lon), String.valueOf(s_lat),
				String.valueOf(s_lon));
	}

	public void getModelDataBySpot(Context context, String apiKey, int spotId,
			int num_hours, Handler handler) {

		GetModelDataRequest getModelDataRequest = new GetModelDataRequest(
				context, handler);

		// Spot id then number of hours, both as decimal text.
		getModelDataRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				MODEL_GET_MODEL_BY_SPOT, String.valueOf(spotId),
				String.valueOf(num_hours));

	}

	public AsyncTask getModelDataByLatLon(Context context, String apiKey,
			Double latitude, Double longitude, int num_hours, Handler handler) {

		GetModelDataRequest getModelDataRequest = new GetModelDataRequest(
				context, handler);
		getModelDataRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				MODEL_GET_MODEL_BY_LATLON, String.valueOf(latitude),
				String.valueOf(longitude), String.valueOf(num_hours));
		
		// Unlike the other methods, this one returns the started task, so the caller can keep a
		// handle to it, for example to cancel it.
		return getModelDataRequest;
	}

	public void addMember(Context context, String apiKey, String first,
			String last, Handler handler) {

		AddMemberRequest addMemberRequest = new AddMemberRequest(context,
				handler);

		// String.valueOf passes the names through unchanged, except that a null name becomes the
		// text "null".
		addMemberRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), MEMBER_ADD_MEMBER,
				String.valueOf(first), String.valueOf(last));

	}

	

	public void getAvailableOperationalForecastsByLatLon(Context context,
			String apiKey, Double latitude, Double longitude, Handler handler) {

		GetAvailableOperationalForecastsRequest getAvailableOperationalForecastsRequest = new GetAvailableOperationalForecastsRequest(
				context, handler);

		// Latitude then longitude after the latlon type code.
		getAvailableOperationalForecastsRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				AVAILABLE_OPERATIONAL_FORECASTS_BY_LATLON,
				String.valueOf(latitude), String.valueOf(longitude));
	}

	public void getAvailableOperationalForecastsByArea(Context context,
			String apiKey, Double n_lat, Double w_lon, Double s_lat,
			Double e_lon, Handler handler) {
		GetAvailableOperationalForecastsRequest getAvailableOperationalForecastsRequest = new GetAvailableOperationalForecastsRequest(
				context, handler);
		// Corner order here is n_lat, w_lon, s_lat, e_lon, following this method's parameter names
		// rather than those of getAvailableModelsByArea.
		getAvailableOperationalForecastsRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				AVAILABLE_OPERATIONAL_FORECASTS_BY_AREA, String.valueOf(n_lat),
				String.valueOf(w_lon), String.valueOf(s_lat),
				String.valueOf(e_lon));
	}

	public void getOperationalForecastById(Context context, String apiKey,
			int id, Handler handler) {
		GetOperationalForecastRequest getOperationalForecastRequest = new GetOperationalForecastRequest(
				context, handler);
		// The forecast id is sent as decimal text after the type code.
		getOperationalForecastRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				OPERATIONAL_FORECAST_BY_ID, String.valueOf(id));
	}

	public void getAlertHistory(Context context, String apiKey, Handler handler) {

		GetAlertHistoryRequest getAlertHistoryRequest = new GetAlertHistoryRequest(
				context, handler);
		// Only apiKey, token and the type code are sent; there are no further arguments.
		getAlertHistoryRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				ALERT_GET_ALERT_HISTORY);
	}

	public void registerAndroidToken(Context context, String apiKey,
			String registrationId, Handler handler) {

		RegisterAndroidTokenRequest registerAndroidTokenRequest = new RegisterAndroidTokenRequest(
				context, handler);
		// The registration id is passed unchanged as the fourth argument.
		registerAndroidTokenRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				ALERT_REGISTER_ANDROID_DEVICE, registrationId);

	}

	public void unregisterAndroidToken(Context context, String apiKey,
			String registrationId, Handler handler) {

		UnregisterAndroidTokenRequest registerAndroidTokenRequest = new UnregisterAndroidTokenRequest(
				context, handler);
		// Same argument shape as registerAndroidToken, with the unregister type code.
		registerAndroidTokenRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				ALERT_UNREGISTER_ANDROID_DEVICE, registrationId);

	}

	public void getAlertDevices(Context context, String apiKey, Handler handler) {
		GetAlertDevices getAlertDevices = new GetAlertDevices(context, handler);
		// Only apiKey, token and the type code are sent.
		getAlertDevices.execute(apiKey,
				WFHelper.getInstance().getToken(context), ALERT_GET_ALERT_DEVICES);

	}

	public void addAlert(Context context, String apiKey, int spot_id,
			int frequency, int minSpeed, int maxSpeed, int startHr,
			int startMin, int endHr, int endMin, int weekdays, String name,
			int[] dataChannels, int[] notificationDevices,
			String convertFromSpeed, Handler handler) {

		// Joins the two id arrays with commas and no spaces, e.g. {3, 7, 9} becomes "3,7,9" and an
		// empty array becomes "".
		String ndString = "";
		String dcString = "";
		for (int i = 0; i < dataChannels.length; i++) {
			if (i != 0)
				dcString += ",";
			dcString += dataChannels[i];
		}

		for (int i = 0; i < notificationDevices.length; i++) {
			if (i != 0)
				ndString += ",";
			ndString += notificationDevices[i];
		}

		AddAlertRequest addAlertRequest = new AddAlertRequest(context, handler);

		// Speeds go to the server in miles per hour, converted from convertFromSpeed and rounded,
		// e.g. 20 kts becomes 23. Times become HH:MM:00, e.g. 6 and 5 give "06:05:00". The order
		// after the type code is spot id, min speed, max speed, start, end, weekdays, name,
		// channels, devices, frequency.
		addAlertRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), ALERT_ADD_ALERT,
				String.valueOf(spot_id),
				String.valueOf(RequestUtilities.convertSpeed(convertFromSpeed, RequestUtilities.MILES_PER_HOUR, minSpeed)),
				String.valueOf(RequestUtilities.convertSpeed(convertFromSpeed, RequestUtilities.MILES_PER_HOUR, maxSpeed)),
				String.format("%02d:%02d:00", startHr, startMin),
				String.format("%02d:%02d:00", endHr, endMin),
				String.valueOf(weekdays), name, dcString, ndString,
				String.valueOf(frequency));
	}

	public void updateAlert(Context context, String apiKey, int alert_id,
			int frequency, int minSpeed, int maxSpeed, int startHr,
			int startMin, int endHr, int endMin, int weekdays, String name,
			int[] dataChannels, int[] notificationDevices,
			String convertFromSpeed, Handler handler) {

		// Builds the same comma-joined lists as addAlert.
		String ndString = "";
		String dcString = "";
		for (int i = 0; i < dataChannels.length; i++) {
			if (i != 0)
				dcString += ",";
			dcString += dataChannels[i];
		}

		for (int i = 0; i < notificationDevices.length; i++) {
			if (i != 0)
				ndString += ",";
			ndString += notificationDevices[i];
		}

		UpdateAlertRequest updateAlertRequest = new UpdateAlertRequest(
				context, handler);
		// The argument layout matches addAlert, with alert_id in place of spot_id and the update
		// type code.
		updateAlertRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), ALERT_UPDATE_ALERT,
				String.valueOf(alert_id),
				String.valueOf(RequestUtilities.convertSpeed(convertFromSpeed, RequestUtilities.MILES_PER_HOUR, minSpeed)),
				String.valueOf(RequestUtilities.convertSpeed(convertFromSpeed, RequestUtilities.MILES_PER_HOUR, maxSpeed)),
				String.format("%02d:%02d:00", startHr, startMin),
				String.format("%02d:%02d:00", endHr, endMin),
				String.valueOf(weekdays), name, dcString, ndString,
				String.valueOf(frequency));
	}

	// delete the alert
	public void deleteAlert(Context context, String apiKey, int alert_id,
			Handler handler) {

		DeleteAlertRequest deleteAlertRequest = new DeleteAlertRequest(context,
				handler);
		// The alert id is sent as decimal text after the delete type code.
		deleteAlertRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), ALERT_DELETE_ALERT,
				String.valueOf(alert_id));
	}

	// get alerts
	public void getAlerts(Context context, String apiKey, Handler handler) {
		GetAlertsRequest getAlertsRequest = new GetAlertsRequest(context,
				handler);
		// Only apiKey, token and the type code are sent.
		getAlertsRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), ALERT_GET_ALERTS);
	}

	// add profile
	public void addProfile(Context context, String apiKey, String profile_name,
			Handler handler) {
		AddProfileRequest addProfileRequest = new AddProfileRequest(context,
				handler);
		// The profile name is passed unchanged after the type code.
		addProfileRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), PROFILES_ADD_PROFILE,
				profile_name);
	}

	// update profile
	public void updateProfile(Context context, String apiKey, int profile_id,
			String profile_name, Handler handler) {
		UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(
				context, handler);
		// Profile id then new name after the type code.
		updateProfileRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				PROFILES_UPDATE_PROFILE, String.valueOf(profile_id),
				profile_name);
	}

	// delete profile
	public void deleteProfile(Context context, String apiKey, int profile_id,
			Handler handler) {
		DeleteProfileRequest deleteProfileRequest = new DeleteProfileRequest(
				context, handler);
		// The profile id is sent as decimal text after the type code.
		deleteProfileRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context),
				PROFILES_DELETE_PROFILE, String.valueOf(profile_id));
	}

	// add spot to profile
	public void addSpotToProfile(Context context, String apiKey,
			int profile_id, int spot_id, Handler handler) {
		AddSpotToProfileRequest addSpotToProfileRequest = new AddSpotToProfileRequest(
				context, handler);
		// Profile id at index 3 and spot id at index 4, after the add-spot type code.
		addSpotToProfileRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), PROFILES_ADD_SPOT,
				String.valueOf(profile_id), String.valueOf(spot_id));
	}

	// remove spot from profile
	public void removeSpotFromProfile(Context context, String apiKey,
			int profile_id, int spot_id, Handler handler) {
		RemoveSpotFromProfileRequest removeSpotFromProfileRequest = new RemoveSpotFromProfileRequest(
				context, handler);
		// The profile id lands at index 3 and the spot id at index 4, the positions
		// RemoveSpotFromProfileRequest reads.
		removeSpotFromProfileRequest.execute(apiKey,
				WFHelper.getInstance().getToken(context), PROFILES_REMOVE_SPOT,
				String.valueOf(profile_id), String.valueOf(spot_id));
	}

	/**
	 * Retrieve tide data for a station
	 * 
	 * @param context
	 * @param stationId
	 * @param handler
	 */
	public void getTideEventsByStationName(Context context, String stationId,
			Handler handler) {

		GetTideDataRequest getTideData = new GetTideDataRequest(context,
				handler);

		// Tide detail sends no apiKey or token: the type code comes first, the station id second,
		// and the task runs on the thread pool.
		getTideData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TIDES_GET_TIDE_DETAIL, stationId);
	}

	
	
	/**
	 * Retrieve list of profiles
	 * @param context
	 * @param apiKey
	 * @param token
	 * @param handler
	 */
	public void getProfiles(Context context, String apiKey, String token, Handler handler){
		ProfileListRequest request = new ProfileListRequest(context, handler);
		// Unlike most methods here, the token comes from the caller rather than from WFHelper, and
		// no type code is sent.
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token);

	}
	
	
	
	public void getProfileById(Context context, String apiKey, String token, Handler handler, int profileId){
		ProfileListRequest request = new ProfileListRequest(context, handler);
		// Same task as getProfiles, with the profile id appended as a third argument.
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token, String.valueOf(profileId));

	}
	
	public void addContainerToProfile(Context context, String apiKey, String token, Handler handler, int profileId, String portableMapId, String name, String center){
		AddContainerRequest request  = new AddContainerRequest(context, handler);
		// The order after apiKey and token is profile id, portable map id, name, center; the
		// strings are passed unchanged.
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token, String.valueOf(profileId), portableMapId, name, center);

	}
	
	public void removeContainerFromProfile(Context context, String apiKey, String token, Handler handler, int profileId){
		RemoveContainerRequest request  = new RemoveContainerRequest(context, handler);
		// Only the profile id follows apiKey and token.
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token, String.valueOf(profileId));
		
	}


	
	
	/**
	 * Take a portable map configuration and save it to the profile
	 * @param context
	 * @param apiKey
	 * @param token
	 * @param handler
	 * @param params
	 */
	public void saveActiveMapContainer(Context context, String apiKey, String token, Handler handler, HashMap<String, String> params){
		// The map settings go to the task's constructor; only apiKey and token are passed to
		// executeOnExecutor.
		AddMapContainerRequest request = new AddMapContainerRequest(context, handler, params);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token);

		
	}
	
	

}
