/*
 * Acts as a process-wide singleton that turns app actions into REST calls. Most methods build a
 * UrlBuilder for one endpoint path, add query parameters taken from their arguments and from
 * SharedPreferences, and start a request task with the caller's listener or Handler on
 * AsyncTask.THREAD_POOL_EXECUTOR, so results arrive later through that callback rather than as
 * return values. The static context set by getInstance is shared by every method. The user, its
 * token and a signed-out favorites list are kept as JSON and strings in the WFPREFS preferences
 * file. getUser reads that state and starts a background getWfToken when nothing is stored, while
 * authUser and checkToken turn login replies into a saved user, show_ads preference values, trial
 * text and an optional promo dialog.
 */
package com.calvarix.android.request;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.commonsware.cwac.cache.CacheBase;
import com.derektrauger.library.imaging.ImageManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.braravio.library.data.Profile;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Feedback;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.data.OnsiteReportPost;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.data.User;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.DeleteAccountRequest.IOnDeleteAccountListener;
import com.calvarix.android.request.ResetPassRequest.IOnResetPassRequestListener;
import com.calvarix.android.request.SpotSetRequest.IOnSpotSetRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get the one instance through getInstance(Context); the context passed most recently is
 * the one every later call uses, including callbacks of requests that were started earlier.
 */
public class RequestManager {

	/**
	 * Name of the preferences file holding the device registration key, read on the authUser
	 * success path just before registerDevice is called.
	 */
	private static String KEY = "c2dmPref";
	/**
	 * Key inside that file; its value, empty by default, is sent to registerDevice, which adds a
	 * GCM_ prefix.
	 */
	private static String REGISTRATION_KEY = "registrationKey";
	/**
	 * Preferences file for session data: the token under token, the serialized user under
	 * currentUser and the signed-out favorites under localFavoritesProfile.
	 */
	public static final String WFPREFS = "wfPrefs";

	/**
	 * Reassigned by most preference-reading methods before use, so its value reflects whichever
	 * method set it last; getUser leaves it null when no context has been set.
	 */
	private SharedPreferences mPreferences;
	private ArrayList<Profile> mProfiles;
	/**
	 * Created eagerly at class load, so getInstance never constructs anything and needs no
	 * locking.
	 */
	private static RequestManager instance = new RequestManager();
	/**
	 * Static and overwritten on every getInstance call; all URL builders, toasts, dialogs and
	 * preference reads use whichever context was passed last.
	 */
	private static Context context;

	/**
	 * IDs from the latest search, appended after the local favorite IDs when updateCache is called
	 * with null; it starts empty, so that path adds nothing extra.
	 */
	private int[] lastSearchIDs = new int[0];

	/**
	 * Written by the Handler built in getAlertDevice() when a device lookup replies; it holds 0
	 * until the first reply.
	 */
	private int alertDeviceId = 0;

	/**
	 * Replaces the shared context before returning the instance, so a short-lived context passed
	 * here becomes the one every method uses afterwards.
	 */
	public static RequestManager getInstance(Context context) {
		RequestManager.context = context;

		return instance;
	}

	/**
	 * Refusing to clone keeps the eagerly created instance the only one.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Private so that instances come only from the static field.
	 */
	private RequestManager() {}

	/**
	 * Maps the numeric sort_order_search preference (default "5") to a server sort key: 5 gives
	 * wind_speed, 3 provider, 4 rank and 2 name. Any other number yields null, and callers then
	 * leave out the sort parameter; a non-numeric stored value makes Integer.parseInt throw.
	 */
	private String getSearchSortOrder() {
		String sortOrder = null;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sort = prefs.getString("sort_order_search", "5") ;
		switch (Integer.parseInt(sort)) {
		case 5:
			sortOrder = "wind_speed";
			break;
		case 3:
			sortOrder = "provider";
			break;
		case 4:
			sortOrder = "rank";
			break;

		case 2:
			sortOrder = "name";
			break;
		}
		return sortOrder;
	}

	/**
	 * Same scheme for the profile_view_state preference (default "6"), which adds 6 for
	 * user_defined and maps 5 to windspeed rather than wind_speed; unmatched numbers return null.
	 */
	private String getFavotiyeSortOrder() {
		String sortOrder = null;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sort = prefs.getString("profile_view_state", "6") ;
		switch (Integer.parseInt(sort)) {
		case 6:
			sortOrder = "user_defined";
			break;
		case 5:
			sortOrder = "windspeed";
			break;
		case 3:
			sortOrder = "provider";
			break;
		case 4:
			sortOrder = "rank";
			break;
		case 2:
			sortOrder = "name";
			break;
		}
		return sortOrder;
	}

	/**
	 * Search with a fixed page of 15 and the user's chosen sort; SpotSetRequest delivers the
	 * results to the listener, and the returned Request gives the caller a handle on the running
	 * task.
	 */
	public Request getSpotSetBySearch(String searchTerm, int searchType, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch");
		SpotSetRequest request = new SpotSetRequest(context, searchType, listener);
		searchUrl.addParameter("search", searchTerm);
		String sortOrder = getSearchSortOrder();
		if (sortOrder != null)
			searchUrl.addParameter("sort", sortOrder);
		searchUrl.addParameter("num_per_page", "15");        	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context) ;
		// mViewMode defaults to 1, so the map-search flag is sent unless some other mode has been
		// stored.
		int i = settings.getInt("mViewMode", 1) ;
		if (i == 1) {
			searchUrl.addParameter("mapSearchRequest", "true");
		}
		// THREAD_POOL_EXECUTOR lets this request run in parallel with the other requests instead
		// of queueing behind them on AsyncTask's serial default executor.
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	/**
	 * Paged variant: the offset is not put in the URL but handed to SpotSetRequest, and the sort
	 * is fixed to star instead of coming from the preference.
	 */
	public Request getSpotSetBySearch(String searchTerm, int searchType, int numPerPage, int offset, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch");
		searchUrl.addParameter("num_per_page", numPerPage).addParameter("search", searchTerm).addParameter("sort", "star").addParameterIgnoreReplace("search_dist", "65");
		SpotSetRequest request = new SpotSetRequest(context, true, searchType, offset, listener);
		// setWindList(true) is set on both paged spot-set calls and on none of the unpaged ones.
		request.setWindList(true);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	/**
	 * Paged lat/lon counterpart of the paged search above, with the same fixed sort, search_dist
	 * and offset handling; the coordinates are forwarded as the strings given.
	 */
	public Request getSpotSetByLocation(String lat, String lon, int searchType, int numPerPage, int offset, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
		searchUrl.addParameter("num_per_page", numPerPage).addParameter("sort", "star").addParameterIgnoreReplace("search_dist", "65").addParameter("lat", lat).addParameter("lon", lon);
		SpotSetRequest request = new SpotSetRequest(context, true, searchType, offset, listener);
		request.setWindList(true);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	/**
	 * Only entries whose getListItemType() is 0 are cast to Spot and passed on, keeping their
	 * relative order; entries of any other type are dropped before the cast, so it cannot fail on
	 * them.
	 */
	public Request sortSpotsInProfileRequest(List<SpotListItem> spots) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/profile/sortSpotsInProfile");
		List<Spot> actualSpots = new ArrayList<Spot>();
		for (int i = 0; i < spots.size(); i++)
			if (spots.get(i).getListItemType() == 0)
				actualSpots.add((Spot)spots.get(i));
		// The profile ID comes from getUser(), which parses the stored user on every call; with no
		// stored user it is the default of a fresh User.
		SortSpotsRequest request = new SortSpotsRequest(context, RequestManager.getInstance(context).getUser().getActiveProfileId(), actualSpots);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	/**
	 * A null Location makes getLatitude throw before any coordinate is added, so the catch sends
	 * 0.0 for both and the search still runs around that point instead of failing.
	 */
	public Request getSpotSetByLocation(Location loc, int searchType, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
		SpotSetRequest request = new SpotSetRequest(context, searchType, listener);
		try {
			searchUrl.addParameter("lat", String.valueOf(loc.getLatitude()));
			searchUrl.addParameter("lon", String.valueOf(loc.getLongitude()));
		} catch (Exception ex) {
			searchUrl.addParameter("lat", String.valueOf(0.0));
			searchUrl.addParameter("lon", String.valueOf(0.0));
		}
		searchUrl.addParameter("num_per_page", "10");        	
		String sortOrder = getSearchSortOrder();
		if (sortOrder != null)
			searchUrl.addParameter("sort", sortOrder);

		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	public Request getSpotSetByLocation(String lat, String lng, int searchType, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
		SpotSetRequest request = new SpotSetRequest(context, searchType, listener);
		searchUrl.addParameter("lat", lat);
		searchUrl.addParameter("lon", lng);
		searchUrl.addParameter("num_per_page", "10");        	
		String sortOrder = getSearchSortOrder();
		if (sortOrder != null)
			searchUrl.addParameter("sort", sortOrder);

		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	/**
	 * Viewport query: the four bounds and the zoom come in as strings and are forwarded as given,
	 * with a fixed marker size of 70 by 70.
	 */
	public Request getSpotSetByZoomLevel(int searchType, String latMin, String lonMin,
			String latMax, String lonMax, String zoom, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByZoomLevel");
		SpotSetRequest request = new SpotSetRequest(context, searchType, listener);
		searchUrl.addParameter("lat_min", latMin);
		searchUrl.addParameter("lat_max", latMax);
		searchUrl.addParameter("lon_min", lonMin);
		searchUrl.addParameter("lon_max", lonMax);
		searchUrl.addParameter("zoom", zoom);
		searchUrl.addParameter("marker_h", 70);
		searchUrl.addParameter("marker_w", 70);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}
	/**
	 * Returns null without starting anything when no context has been set yet.
	 */
	public Request getOnsiteReports(String latMin, String lonMin, String latMax, String lonMax, String zoom, ImageManager imageManager, 
			GetOnsiteReportsRequest.IOnGetOnsiteReportsListener listener) {
		if (context == null)
			return null;
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/report/getOnsiteReportSet");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int offset;
		// The stored choice sets how far back reports reach, in minutes: 2 gives 1440, 1 gives
		// 2880, and 0 (the default) or any other value gives 4320, so an unset preference asks for
		// the widest window.
		switch (prefs.getInt("onsite_reports_duration", 0)) {
		case 2:
			offset = 1440;
			break;
		case 1:
			offset = 2880;
			break;
		default:
			offset = 4320;
			break;
		}
		GetOnsiteReportsRequest request = new GetOnsiteReportsRequest(context, imageManager, listener);
		searchUrl.addParameter("time_start_offset_minutes", offset).addParameter("report_type", "human").addParameter("lat_min", latMin).addParameter("lat_max", latMax).addParameter("lon_min", lonMin).addParameter("lon_max", lonMax).addParameter("zoom", zoom);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
		return request;
	}

	/**
	 * Looks up a single point through the list endpoint. Locale.US keeps the decimal point a dot,
	 * so 52.1 and 4.3 become 52.100000:4.300000 whatever the device language. Nothing is returned,
	 * so the caller has no handle on the task.
	 */
	public void getSpotSetByLocation(double lat, double lng, IOnSpotSetRequestListener listener) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
		searchUrl.addParameter("spot_list", String.format(Locale.US, "%f:%f", lat, lng));
		SpotSetRequest request = new SpotSetRequest(context, 2, listener);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
	}

	/**
	 * is_dup_lockout is always sent as 0; the outcome reaches the listener through
	 * ResetPassRequest.
	 */
	public void resetPassword(String userEmail, IOnResetPassRequestListener listener) {
		UrlBuilder resetUrl = new UrlBuilder(context, "/wxengine/rest/member/sendPasswordResetToken");
		resetUrl.addParameter("wf_username", userEmail);
		resetUrl.addParameter("is_dup_lockout", 0);

		ResetPassRequest request = new ResetPassRequest(context, listener);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resetUrl);
	}

	/**
	 * The username is taken from the stored user, so the given password is checked against whoever
	 * is saved at the time; getUser returns a blank User when nothing is stored.
	 */
	public void deleteAccount(String password, IOnDeleteAccountListener listener) {
		User u = RequestManager.getInstance(context).getUser();
		UrlBuilder resetUrl = new UrlBuilder(context, "/wxengine/rest/member/deleteMember");

		resetUrl.addParameter("wf_user", u.getUsername());
		resetUrl.addParameter("wf_pass", password);
		resetUrl.addParameter("format", "json");

		DeleteAccountRequest request = new DeleteAccountRequest(context, listener);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resetUrl);
	}
	/**
	 * The URL names no profile and only gets the sort from profile_view_state when that maps to a
	 * key; authUser calls this with a null listener right after login.
	 */
	public Request getFavorites(IOnSpotSetRequestListener listener) {
		UrlBuilder favoritesUrl = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByProfile");
		SpotSetRequest request = new SpotSetRequest(context, 2, listener);
		String sortOrder = getFavotiyeSortOrder();
		if (sortOrder != null)
			favoritesUrl.addParameter("sort", sortOrder);
		Log.d("getFavoritesURL", String.valueOf(favoritesUrl.getURI()));
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoritesUrl);
		return request;
	}

	/**
	 * Refreshes spot data for the signed-out favorites plus extra IDs through a SpotSetRequest
	 * that has no listener, so no caller receives the results.
	 */
	public void updateCache(int[] additionalItems) {
		try {
			// A null argument falls back to the IDs stored by setLastSearchIDs.
			if (additionalItems == null)
				additionalItems = getLastSearchIDs();
			try {
				// Favorite IDs fill the front of the merged array and the extra IDs follow, so
				// favorites [12, 40] and extras [7] give [12, 40, 7]. If reading the favorites
				// throws, the empty catch leaves the unmerged extras in place.
				ArrayList<Spot> fullAdditionalItems = getLocalFavorites();
				int[] allAdditionalItems = new int[additionalItems.length + fullAdditionalItems.size()];
				for (int i = 0; i < fullAdditionalItems.size(); i++) {
					allAdditionalItems[i] = fullAdditionalItems.get(i).getSpotId();
				}
				System.arraycopy(additionalItems, 0, allAdditionalItems, fullAdditionalItems.size(), additionalItems.length);
				additionalItems = allAdditionalItems;
			} catch (Exception ex) {}

			// With no favorites and no extra IDs, no request is made.
			if (additionalItems.length > 0) {			
				CacheBase.DiskCachePolicy policy = new CacheBase.DiskCachePolicy() {
					@Override 
					public boolean eject(File file) { 
						return( System.currentTimeMillis() - file.lastModified()
								> getAutoUpdateTime() * 60000);
					}
				};

				String spot_list = "";
				// Every ID is followed by a comma, so [12, 40, 7] becomes 12,40,7, with a trailing
				// comma.
				for (int i = 0; i < additionalItems.length; i++)
					spot_list += additionalItems[i] + ",";

				UrlBuilder spotSet = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
				spotSet.addParameter("spot_list", spot_list);
				SpotSetRequest request = new SpotSetRequest(context, 2, null);
				request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, spotSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full-size graph for one spot. In mode 1 the width loses a 20 dp margin (converted to
	 * pixels), the height is the screen height in pixelToDips units minus 30, and a long
	 * time_end_offset_hours is added. Every other mode picks a fixed height from the screen's
	 * aspect ratio.
	 */
	public void getDetailedGraph(int spotId, int mode, Handler handler) {		
		UrlBuilder graphUrl = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
		float heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		float widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		float height;

		if (mode == 1) {                      	
			widthPixels = widthPixels - dipsToPixel(20);
			height = pixelToDips(heightPixels) - 30;
			graphUrl.addParameter("time_end_offset_hours", GraphRequest.TIME_OFFSET_LONG);
		} else {
			// Example: 1080x1920 gives a ratio of about 1.78, above 1.5, so LONG_GRAPH_HEIGHT is
			// used; 1200x1600 gives 1.33 and gets GRAPH_HEIGHT.
			if (heightPixels / widthPixels > 1.5f) {
				height = GraphRequest.LONG_GRAPH_HEIGHT;
			} else {
				height = GraphRequest.GRAPH_HEIGHT;
			}
		}	 

		Log.d("CalvaRix", "Getting Graph: " + widthPixels + "x" + height);
		String color_axes = GraphRequest.COLOR_AXES;
		graphUrl.addParameter("spot_id", String.valueOf(spotId));
		// Width is sent in pixelToDips units here, whereas the two forecast image methods below
		// send raw pixels.
		graphUrl.addParameter("graph_width", String.valueOf((int)pixelToDips(widthPixels)));
		graphUrl.addParameter("graph_height", String.valueOf((int)height)).addParameter("hide_arrows", GraphRequest.HIDE_ARROWS).addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK).addParameter("color_plot_bg", GraphRequest.COLOR_BG).addParameter("type", "line2").addParameter("color_axes", color_axes);
		// The scale string is chosen from the screen density by GraphRequest.getScale, which
		// pixelToDips also uses as its divisor.
		graphUrl.addParameter("scale", GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
		Log.d("graphRequest", graphUrl.toString());
		Log.d("graphRequestWidth", String.valueOf(widthPixels));
		Log.d("graphRequestHeight", String.valueOf(height));
		GraphRequest	graphRequest = new GraphRequest(context, handler);
		graphRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphUrl);
	}

	/**
	 * Forecast line graph over the given hour offsets; a favorite spot is addressed with
	 * fav_spot_id instead of spot_id. The height computed above only feeds the log lines: the
	 * request always sends graph_height 160, scale 1 and the width in raw pixels.
	 */
	public void getForecastGraphImage(int spotId, boolean isFavoriteSpot, int startTime, int endTime, int mode, Handler handler) {		
		UrlBuilder graphUrl = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
		float heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		float widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		float height;

		if (mode == 1) {                      	
			widthPixels = widthPixels - dipsToPixel(20);
			height = pixelToDips(heightPixels) - 30;
		} else {
			if (heightPixels / widthPixels > 1.5f) {
				height = GraphRequest.LONG_GRAPH_HEIGHT;
			} else {
				height = GraphRequest.GRAPH_HEIGHT;
			}
		}	 

		Log.d("CalvaRix", "Getting Graph: " + widthPixels + "x" + height);
		if (isFavoriteSpot)
			graphUrl.addParameter("fav_spot_id", String.valueOf(spotId));
		else
			graphUrl.addParameter("spot_id", String.valueOf(spotId));

		String color_axes = GraphRequest.COLOR_AXES;
		graphUrl.addParameter("graph_width", String.valueOf((int)widthPixels));
		graphUrl.addParameter("graph_height", "160").addParameter("hide_arrows", "true").addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK).addParameter("color_plot_bg", GraphRequest.COLOR_BG).addParameter("type", "line1").addParameter("time_start_offset_hours", String.valueOf(startTime)).addParameter("time_end_offset_hours", String.valueOf(endTime)).addParameter("color_axes", color_axes).addParameter("event", "spotdetail");
		graphUrl.addParameter("scale", "1");
		Log.d("graphRequest", graphUrl.toString());
		Log.d("graphRequestWidth", String.valueOf(widthPixels));
		Log.d("graphRequestHeight", String.valueOf(height));
		GraphRequest	graphRequest = new GraphRequest(context, handler);
		graphRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphUrl);
	}

	/**
	 * Same sizing and spot addressing as getForecastGraphImage, but asks for the bar type with an
	 * empty event value and uses the shared hide_arrows constant instead of true.
	 */
	public void getForecastTableImage(int spotId, boolean isFavoriteSpot, int startTime, int endTime, int mode, Handler handler) {		
		UrlBuilder graphUrl = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
		float heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		float widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		float height;

		if (mode == 1) {                      	
			widthPixels = widthPixels - dipsToPixel(20);
			height = pixelToDips(heightPixels) - 30;
		} else {
			if (heightPixels / widthPixels > 1.5f) {
				height = GraphRequest.LONG_GRAPH_HEIGHT;
			} else {
				height = GraphRequest.GRAPH_HEIGHT;
			}
		}	 

		Log.d("CalvaRix", "Getting Graph: " + widthPixels + "x" + height);
		if (isFavoriteSpot)
			graphUrl.addParameter("fav_spot_id", String.valueOf(spotId));
		else
			graphUrl.addParameter("spot_id", String.valueOf(spotId));

		String color_axes = GraphRequest.COLOR_AXES;
		graphUrl.addParameter("graph_width", String.valueOf((int)widthPixels));
		graphUrl.addParameter("graph_height", "160").addParameter("hide_arrows", GraphRequest.HIDE_ARROWS).addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK).addParameter("color_plot_bg", GraphRequest.COLOR_BG).addParameter("type", "bar").addParameter("time_start_offset_hours", String.valueOf(startTime)).addParameter("time_end_offset_hours", String.valueOf(endTime)).addParameter("color_axes", color_axes).addParameter("event", "");
		graphUrl.addParameter("scale", "1");
		Log.d("graphRequest", graphUrl.toString());
		Log.d("graphRequestWidth", String.valueOf(widthPixels));
		Log.d("graphRequestHeight", String.valueOf(height));
		GraphRequest	graphRequest = new GraphRequest(context, handler);
		graphRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphUrl);
	}

	/**
	 * Scrolling graph whose width is 1.25 times the usable width: for 1080 px in mode 0 with a
	 * scale string of 2, graph_width is 1350 / 2 = 675. The height follows the same mode rules as
	 * getDetailedGraph.
	 */
	public void getScrollingDetailedGraph(int spotId, int spotType, boolean isFavoritesSpot, int startTime, int endTime, int mode, Handler handler) {		

		UrlBuilder graphUrl = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
		float heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		float widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		float height;

		if (mode == 1) {                      	
			widthPixels = widthPixels - dipsToPixel(20);
			height = pixelToDips(heightPixels) - 30;
		} else {
			if (heightPixels / widthPixels > 1.5f) {
				height = GraphRequest.LONG_GRAPH_HEIGHT;
			} else {
				height = GraphRequest.GRAPH_HEIGHT;
			}
		}	 

		Log.d("CalvaRix", "Getting Graph: " + widthPixels + "x" + height);
		if (isFavoritesSpot)
			graphUrl.addParameter("fav_spot_id", String.valueOf(spotId));
		else
			graphUrl.addParameter("spot_id", String.valueOf(spotId));

		String color_axes = GraphRequest.COLOR_AXES;

		graphUrl.addParameter("graph_width", String.valueOf((int)pixelToDips(widthPixels * 1.25f)));
		graphUrl.addParameter("graph_height", String.valueOf((int)height)).addParameter("hide_arrows", GraphRequest.HIDE_ARROWS).addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK).addParameter("color_plot_bg", GraphRequest.COLOR_BG).addParameter("type", "line2").addParameter("time_start_offset_hours", String.valueOf(startTime)).addParameter("time_end_offset_hours", String.valueOf(endTime)).addParameter("color_axes", color_axes).addParameter("event", "spotdetail");

		// Spot types 100 and 101 also get show_virtual_obs; every other type leaves the parameter
		// out.
		if (spotType == 100 || spotType == 101)
			graphUrl.addParameter("show_virtual_obs", "true");

		graphUrl.addParameter("scale", GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
		Log.d("graphRequest", graphUrl.toString());
		Log.d("graphRequestWidth", String.valueOf(widthPixels));
		Log.d("graphRequestHeight", String.valueOf(height));
		GraphRequest	graphRequest = new GraphRequest(context, handler);
		graphRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphUrl);
	}

	/**
	 * Same request as getScrollingDetailedGraph but keyed by coordinates, so there is no favorite
	 * or spot-type handling and show_virtual_obs is never sent.
	 */
	public void getScrollingDetailedGraphByLatLon(double latitude, double longitude, int startTime, int endTime, int mode, Handler handler) {

		UrlBuilder graphUrl = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
		float heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		float widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		float height;

		if (mode == 1) {                      	
			widthPixels = widthPixels - dipsToPixel(20);
			height = pixelToDips(heightPixels) - 30;
		} else {
			if (heightPixels / widthPixels > 1.5f) {
				height = GraphRequest.LONG_GRAPH_HEIGHT;
			} else {
				height = GraphRequest.GRAPH_HEIGHT;
			}
		}

		Log.d("CalvaRix", "Getting Graph: " + widthPixels + "x" + height);

		graphUrl.addParameter("lat", String.valueOf(latitude));
		graphUrl.addParameter("lon", String.valueOf(longitude));

		String color_axes = GraphRequest.COLOR_AXES;

		graphUrl.addParameter("graph_width", String.valueOf((int)pixelToDips(widthPixels * 1.25f)));
		graphUrl.addParameter("graph_height", String.valueOf((int)height)).addParameter("hide_arrows", GraphRequest.HIDE_ARROWS).addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK).addParameter("color_plot_bg", GraphRequest.COLOR_BG).addParameter("type", "line2").addParameter("time_start_offset_hours", String.valueOf(startTime)).addParameter("time_end_offset_hours", String.valueOf(endTime)).addParameter("color_axes", color_axes).addParameter("event", "spotdetail");
		graphUrl.addParameter("scale", GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
		Log.d("graphRequest", graphUrl.toString());
		Log.d("graphRequestWidth", String.valueOf(widthPixels));
		Log.d("graphRequestHeight", String.valueOf(height));
		GraphRequest	graphRequest = new GraphRequest(context, handler);
		graphRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphUrl);
	}

	/**
	 * Small preview: the base sizes 800 and 1706 are scaled by screen density and rounded, so
	 * density 2 gives 1600 by 3412, and the server is then asked to reduce them with a scale of
	 * 0.100000.
	 */
	public void getThumbnailGraph(int spotId, boolean isFavoritesSpot, Handler handler) {

		UrlBuilder graphUrl = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");

		float scale = context.getResources().getDisplayMetrics().density;
		int height = (int) (800f * scale + 0.5f);
		int width = (int) (1706f * scale + 0.5f);

		// The raw format is set on the builder before the parameters; the reply still goes through
		// the same GraphRequest as the full-size graphs.
		graphUrl.setFormat("raw");
		if (isFavoritesSpot)
			graphUrl.addParameter("fav_spot_id", String.valueOf(spotId));
		else
			graphUrl.addParameter("spot_id", String.valueOf(spotId));

		String color_axes = GraphRequest.COLOR_AXES;
		graphUrl.addParameter("scale", "0.100000").addParameter("spot_types", "1").addParameter("graph_height", String.valueOf(height)).addParameter("graph_width", String.valueOf(width)).addParameter("hide_arrows", "true").addParameter("color_bg", GraphRequest.COLOR_BG).addParameter("color_axes", color_axes);
		Log.d("thumbnailGraph",  graphUrl.getURI().getPath());

		GraphRequest	graphRequest = new GraphRequest(context, handler);
		graphRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphUrl);
	}

	/**
	 * Banner request whose what value joins a size token with a keyword picked from the user's
	 * primary activity; getUser runs here, so with no stored user it also starts a token fetch.
	 */
	public void getNewAd(Handler handler) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/ad/getBannerAd");
		searchUrl.addParameter("what", "_320x45," + AdRequest.getKeywordByActivity(getUser().getPrimaryActivity()));
		Log.d("CalvaRix", "BANNER URL " + searchUrl.getURI().getPath());
		AdRequest request = new AdRequest(context, handler);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
	}

	/**
	 * Same as getNewAd with a tall size token in place of the wide one.
	 */
	public void getNewTowerAd(Handler handler) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/ad/getBannerAd");
		searchUrl.addParameter("what", "_85x320," + AdRequest.getKeywordByActivity(getUser().getPrimaryActivity()));
		Log.d("CalvaRix", "BANNER URL " + searchUrl.getURI().getPath());
		AdRequest request = new AdRequest(context, handler);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
	}

	/**
	 * The handler receives the outcome; logout() treats what 1 as success.
	 */
	public void purgeToken(Handler handler) {
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/session/purgeToken");
		PurgeTokenRequest request = new PurgeTokenRequest(context, handler);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
	}

	/**
	 * Logs in with credentials, and replies arrive on the handler below, where what 0 means
	 * success and 1 failure. new Handler() binds to the calling thread's Looper, so this must be
	 * called from a thread that has one, normally the main thread.
	 */
	public void authUser(String userName,String pass,final IAuthentificationListener listener){
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/session/authUser");
		searchUrl.addParameter("wf_user", userName);
		searchUrl.addParameter("wf_pass", pass);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					// The success path runs in a fixed order: save the user and token, set
					// show_ads, push provider favorites to the profile, refresh the cache and
					// favorites, notify the listener, store the trial text, maybe show the promo
					// dialog, then register the device.
					Bundle bundle = msg.getData(); 
					Gson gson = new Gson();

					Log.d("MESSAGE ", "GET DATA " + bundle.toString());

					User u = new User();
					u.setUsername(bundle.getString("username"));
					u.setAccessLevel(bundle.getInt("access_level"));
					u.setEmail(bundle.getString("email"));
					u.setMemberLevelName(bundle.getString("member_level_name"));
					u.setMemberLevel(bundle.getString("member_level"));
					u.setZip(bundle.getInt("zip"));
					u.setToken(bundle.getString("token"));
					u.setActiveProfileId(bundle.getInt("profile_id"));                      
					u.setShowAds(bundle.getString("show_ads"));
					u.setCanToggleAds(bundle.getString("can_toggle_ads"));

					saveUser(u);  
					// The token is also kept under its own key, which getUser and hasToken read
					// instead of the copy inside currentUser.
					context.getSharedPreferences(WFPREFS, 0).edit().putString("token", u.getToken()).commit();

					try {
						// Later writes win: the default toggle state sets show_ads to 1 or 0, then
						// a server show_ads of false forces 0, then can_toggle_ads of false forces
						// 1. A null value throws, and the empty catch skips whichever rules
						// remain.
						if(RequestManager.getInstance(context).getUser().getDefaultAdsToggleState().equalsIgnoreCase("1")){
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("show_ads", "1");
							editor.commit();          } else {
								final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("show_ads", "0");
								editor.commit();
							}
						if(bundle.getString("show_ads").equalsIgnoreCase("false")){
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("show_ads", "0");
							editor.commit();
						}
						if(bundle.getString("can_toggle_ads").equalsIgnoreCase("false")){
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("show_ads", "1");
							editor.commit();
						}
					} catch (Exception e) {
					}

					// Spots flagged is_favorite in the content provider are copied into the
					// signed-in profile; each array slot is the cursor position, so the array size
					// matches getCount() exactly.
					Cursor c =  context.getContentResolver().query(Spot.Spots.CONTENT_URI, new String[] {"_id", "name"}, "is_favorite = 1", null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							Spot[] spots = new Spot[c.getCount()];

							final int idIdx = c.getColumnIndex("_id");
							final int nameIdx = c.getColumnIndex("name");  
							if (c.moveToFirst()) {
								do {
									Spot spot = new Spot();
									spot.setSpotId(c.getInt(idIdx));
									spot.setName(c.getString(nameIdx));
									spots[c.getPosition()] = spot;
								} while (c.moveToNext());
							}
							// addSpotsToProfile sends one add call per spot and only logs each
							// outcome.
							addSpotsToProfile(spots);
						}

						c.close();
					}
					// Passing null makes updateCache combine the last search IDs with the
					// signed-out favorites.
					updateCache(null);
					getFavorites(null);
					if (listener != null) // can be NULL
						listener.loginSuccess();
					// The Toast is shown whether or not a listener was given.
					Toast.makeText(context, R.string.SuccessfullySignedIn, Toast.LENGTH_LONG).show();


					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();

						// A missing trial_msg is stored as an empty string, so a message from an
						// earlier login does not linger.
						if (bundle.getString("trial_msg") != null) {
							editor.putString("trial_msg", bundle.getString("trial_msg"));
						} else {
							editor.putString("trial_msg", ""); 
						}
						editor.commit();


						// A non-empty msg_msg opens a dialog whose buttons follow
						// msg_action_labels: one label gives a positive button, a second adds a
						// neutral and a third a negative one. For each button the matching type
						// decides the action: -1 only closes, 0 opens the URL entry, 1 opens
						// sign-up, and 2 stores the URL entry as a promo code before opening
						// sign-up.
						if (bundle.getString("msg_msg") != null) {
							if (bundle.getString("msg_msg").length() > 0) {
								Log.d("CalvaRix", "before alert dialog call");
								final String[] action_labels = bundle.getStringArray("msg_action_labels");
								final String[] action_types= bundle.getStringArray("msg_action_types");
								final String[] action_urls= bundle.getStringArray("msg_action_urls");

								// Any exception while building or showing the dialog, including a
								// null label array, is caught and logged below, and the method
								// goes on to device registration.
								AlertDialog.Builder promoAlert = new AlertDialog.Builder(context);
								promoAlert.setTitle(bundle.getString("msg_title"));
								promoAlert.setMessage(bundle.getString("msg_msg"));

								// The types and URLs arrays need an entry at every label index,
								// because onClick reads them by the same index when the button is
								// pressed.
								if(action_labels.length > 0) {
									promoAlert.setPositiveButton(action_labels[0],
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(!action_types[0].equalsIgnoreCase("-1")) {
												if(action_types[0].equalsIgnoreCase("0")) {
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(action_urls[0]));
													context.startActivity(i);
												} else if(action_types[0].equalsIgnoreCase("1")) {
													Intent intent = new Intent(context, SignUpActivity.class);
													context.startActivity(intent);
												} else if(action_types[0].equalsIgnoreCase("2")) {
													SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
													SharedPreferences.Editor editor = prefs.edit();
													editor.putString("pref_promo_code", action_urls[0]);
													editor.putString("pref_promo_action", "true");
													editor.commit();
													Intent intent = new Intent(context, SignUpActivity.class);
													context.startActivity(intent);
												}
											}
										}
									});
								} 
								if(action_labels.length > 1) {
									promoAlert.setNeutralButton(action_labels[1],
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(!action_types[1].equalsIgnoreCase("-1")) {
												if(action_types[1].equalsIgnoreCase("0")) {
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(action_urls[1]));
													context.startActivity(i);
												} else if(action_types[1].equalsIgnoreCase("1")) {
													Intent intent = new Intent(context, SignUpActivity.class);
													context.startActivity(intent);
												} else if(action_types[1].equalsIgnoreCase("2")) {
													SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
													SharedPreferences.Editor editor = prefs.edit();
													editor.putString("pref_promo_code", action_urls[1]);
													editor.putString("pref_promo_action", "true");
													editor.commit();
													Intent intent = new Intent(context, SignUpActivity.class);
													context.startActivity(intent);
												}
											}
										}    
									});
								}
								if(action_labels.length > 2) {
									promoAlert.setNegativeButton(action_labels[2],
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(!action_types[2].equalsIgnoreCase("-1")) {
												if(action_types[2].equalsIgnoreCase("0")) {
													Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(action_urls[2]));
													context.startActivity(i);
												} else if(action_types[2].equalsIgnoreCase("1")) {
													Intent intent = new Intent(context, SignUpActivity.class);
													context.startActivity(intent);
												} else if(action_types[2].equalsIgnoreCase("2")) {
													SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
													SharedPreferences.Editor editor = prefs.edit();
													editor.putString("pref_promo_code", action_urls[2]);
													editor.putString("pref_promo_action", "true");
													editor.commit();
													Intent intent = new Intent(context, SignUpActivity.class);
													context.startActivity(intent);
												}
											}
										}    
									});
								}


								AlertDialog dialog = promoAlert.create();
								dialog.show();

								Log.d("CalvaRix", "after alert dialog call");

							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} 

					// Device registration runs last in its own try, so a failure in the promo
					// block does not prevent it; an empty stored key is still sent.
					try {
						mPreferences = context.getSharedPreferences(KEY,
								Context.MODE_PRIVATE);
						String registrationId = mPreferences.getString(
								REGISTRATION_KEY, "");
						Log.d("Alerts", "C2DM-RegKey: " + registrationId);
						RequestManager.getInstance(context).registerDevice(registrationId);
					} catch (Exception e) {
						e.printStackTrace();
					} 
					break;
				// The failure Toast is shown whether or not a listener was given.
				case 1:

					if(listener != null)
						listener.loginFailed();
					Toast.makeText(context, R.string.UnsuccessfullySignedIn, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};


		AuthUserRequest request = new AuthUserRequest(context, handler);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
	}

	/**
	 * True once the current time reaches date plus a fixed 10520064000 milliseconds; date is an
	 * epoch time in milliseconds.
	 */
	public static boolean isFourMonths(long date) {
		return System.currentTimeMillis() >= date + 10520064000l;
	}

	/**
	 * Compares calendar day, month and year in the default time zone, ignoring the time of day.
	 */
	public static boolean isToday(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar reference = Calendar.getInstance();

		reference.setTime(date);

		return now.get(Calendar.DAY_OF_MONTH) == reference.get(Calendar.DAY_OF_MONTH) &&
				now.get(Calendar.MONTH) == reference.get(Calendar.MONTH) &&
				now.get(Calendar.YEAR) == reference.get(Calendar.YEAR);
	}

	/**
	 * Checks the stored token. what 2 starts getWfToken on a new Thread, and what 0 refreshes the
	 * saved user from the reply; this handler ignores every other code and never calls the
	 * listener.
	 */
	public void checkToken(final IAuthentificationListener listener){
		UrlBuilder searchUrl = new UrlBuilder(context, "/wxengine/rest/session/checkToken");
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 2:
					Log.d("TOKEN ", "CASE 2 ");
					new Thread(new Runnable() {
						@Override
						public void run() {
							getWfToken();
						}
					}).start();
					break;
				case 0:
					// values feeds a one-row rewrite of the Users provider while u is the same
					// data saved as JSON, so both copies are refreshed from one reply.
					ContentValues values = new ContentValues();
					Bundle bundle = msg.getData();
					values.put("username", bundle.getString("username"));
					values.put("access_level", bundle.getInt("access_level"));
					values.put("email", bundle.getString("email"));
					values.put("member_level_name", bundle.getString("member_level_name"));
					values.put("member_level", bundle.getString("member_level"));
					values.put("zip", bundle.getString("zip"));
					values.put("token", bundle.getString("token"));
					values.put("profile_id", bundle.getInt("profile_id"));                  
					values.put("show_ads", bundle.getString("show_ads"));
					User u = new User();
					u.setUsername(bundle.getString("username"));
					u.setAccessLevel(bundle.getInt("access_level"));
					u.setEmail(bundle.getString("email"));
					u.setMemberLevelName(bundle.getString("member_level_name"));
					u.setMemberLevel(bundle.getString("member_level"));
					u.setZip(bundle.getInt("zip"));
					u.setToken(bundle.getString("token"));
					u.setActiveProfileId(bundle.getInt("profile_id"));                      
					u.setShowAds(bundle.getString("show_ads"));
					u.setCanToggleAds(bundle.getString("can_toggle_ads"));

					saveUser(u);        


					try {
						// Same ordering rule as in authUser without the default-toggle step:
						// show_ads false sets 0, then can_toggle_ads false overrides it with 1.
						if(bundle.getString("show_ads").equalsIgnoreCase("false")){
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("show_ads", "0");
							editor.commit();
						}
						if(bundle.getString("can_toggle_ads").equalsIgnoreCase("false")){
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("show_ads", "1");
							editor.commit();
						}
					} catch (Exception e) {
					}

					values.put("show_ads_toggle", bundle.getString("show_ads_toggle"));
					values.put("default_ads_toggle_state", bundle.getString("default_ads_toggle_state"));
					values.put("can_toggle_ads", bundle.getString("can_toggle_ads"));
					// Deleting every row before inserting keeps at most one user row in the
					// provider.
					context.getContentResolver().delete(User.Users.CONTENT_URI, null, null);
					context.getContentResolver().insert(User.Users.CONTENT_URI, values);


					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();

						if (bundle.getString("trial_msg") != null) {
							editor.putString("trial_msg", bundle.getString("trial_msg"));
						} else {
							editor.putString("trial_msg", ""); 
						}
						editor.commit();


						if (bundle.getString("msg_msg") != null) {
							if (bundle.getString("msg_msg").length() > 0) {
								Log.d("CalvaRix", "before alert dialog call");
								final String[] action_labels = bundle.getStringArray("msg_action_labels");
								final String[] action_types= bundle.getStringArray("msg_action_types");
								final String[] action_urls= bundle.getStringArray("msg_action_urls");
								AlertDialog.Builder promoAlert = new AlertDialog.Builder(context);

								// The promo here is throttled per calendar day. The last shown
								// date defaults to 0, which is not today, so the first check ever
								// counts as a new day and clears the counter.
								Boolean isToday;
								long lastShotyDate = 0;
								final SharedPreferences promoPrefs = PreferenceManager.getDefaultSharedPreferences(context);
								lastShotyDate = promoPrefs.getLong("promoMessageShownDate", lastShotyDate);
								Date promoMessageShownLast = new Date(lastShotyDate);

								isToday = isToday(promoMessageShownLast);

								if(!isToday) {
									promoPrefs.edit().putString("promoMessageShownTotal", "").apply();
								}

								// Trace: on a new day the counter is empty, so the dialog shows
								// and the counter becomes 1. The second check that day shows it
								// again and stores 2, and from then on 2 fails the test until the
								// date changes.
								String totalCountDay = promoPrefs.getString("promoMessageShownTotal", "");

								// the promo message is shown at most twice a day
								if((isToday && (totalCountDay.equals("1") || totalCountDay.equals(""))) || !isToday) {
									promoAlert.setTitle(bundle.getString("msg_title"));
									promoAlert.setMessage(bundle.getString("msg_msg"));


									// The button mapping differs from authUser: the second label
									// becomes the negative button and the third the neutral one.
									if(action_labels.length > 0) {
										promoAlert.setPositiveButton(action_labels[0],
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if(!action_types[0].equalsIgnoreCase("-1")) {
													if(action_types[0].equalsIgnoreCase("0")) {
														Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(action_urls[0]));
														// FLAG_ACTIVITY_NEW_TASK lets startActivity run from
														// a context that is not an Activity.
														i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(i);
													} else if(action_types[0].equalsIgnoreCase("1")) {
														Intent intent = new Intent(context, SignUpActivity.class);
														context.startActivity(intent);
													} else if(action_types[0].equalsIgnoreCase("2")) {
														SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
														SharedPreferences.Editor editor = prefs.edit();
														editor.putString("pref_promo_code", action_urls[0]);
														editor.putString("pref_promo_action", "true");
														editor.commit();
														Intent intent = new Intent(context, SignUpActivity.class)
														.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(intent);
													}
												}
											}
										});
									} 
									if(action_labels.length > 1) {
										promoAlert.setNegativeButton(action_labels[1],
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if(!action_types[1].equalsIgnoreCase("-1")) {
													if(action_types[1].equalsIgnoreCase("0")) {
														Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(action_urls[1]));
														i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(i);
													} else if(action_types[1].equalsIgnoreCase("1")) {
														Intent intent = new Intent(context, SignUpActivity.class);
														context.startActivity(intent);
													} else if(action_types[1].equalsIgnoreCase("2")) {
														SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
														SharedPreferences.Editor editor = prefs.edit();
														editor.putString("pref_promo_code", action_urls[1]);
														editor.putString("pref_promo_action", "true");
														editor.commit();
														Intent intent = new Intent(context, SignUpActivity.class);
														context.startActivity(intent);
													}
												}
											}    
										});
									}
									if(action_labels.length > 2) {
										promoAlert.setNeutralButton(action_labels[2],
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if(!action_types[2].equalsIgnoreCase("-1")) {
													if(action_types[2].equalsIgnoreCase("0")) {
														Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(action_urls[2]));
														i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(i);
													} else if(action_types[2].equalsIgnoreCase("1")) {
														Intent intent = new Intent(context, SignUpActivity.class);
														context.startActivity(intent);
													} else if(action_types[2].equalsIgnoreCase("2")) {
														SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
														SharedPreferences.Editor editor = prefs.edit();
														editor.putString("pref_promo_code", action_urls[2]);
														editor.putString("pref_promo_action", "true");
														editor.commit();
														Intent intent = new Intent(context, SignUpActivity.class);
														context.startActivity(intent);
													}
												}
											}    
										});
									}

									// The date and counter are recorded before the dialog is
									// created, so this display is counted even if show() then
									// throws.
									Date currentDate = new Date();

									SharedPreferences.Editor promoEditor = promoPrefs.edit();

									promoEditor.putLong("promoMessageShownDate", currentDate.getTime()).apply();

									// Only an empty counter or 1 reaches this point, so an empty
									// counter becomes 1 and 1 becomes 2.
									if("".equals(totalCountDay)) {
										promoEditor.putString("promoMessageShownTotal", "1").apply();
									} else {
										promoEditor.putString("promoMessageShownTotal", "2").apply();
									}

									AlertDialog dialog = promoAlert.create();
									dialog.show();   
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} 

					break;
				}
			}
		};

		CheckTokenRequest request = new CheckTokenRequest(context, handler);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
	}

	/**
	 * Purges the session on the server; only on what 1 is signed_in set to false and the listener
	 * asked to reload its preference data, and other codes leave local state unchanged.
	 */
	private void logout(final IAuthentificationListener settingsFragment){
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("signed_in", "false");
					editor.commit();
					if(settingsFragment != null)
						settingsFragment.loadPreferencesData();
					break;
				}
			}
		};
		// getInstance(context) here returns this same instance and sets context to the value it
		// already holds.
		RequestManager.getInstance(context).purgeToken(handler);
	}

	/**
	 * Sends one add call per spot, each with its own Handler that only logs what 1 as added and
	 * what 2 as failed. A null array throws inside the try and is only logged.
	 */
	protected void addSpotsToProfile(Spot[] spots) {
		try {
			for (final Spot spot : spots) {
				RequestManager.getInstance(context).addSpotToProfile(spot, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						switch (msg.what) {
						case 1:
							try {
								Log.d("CalvaRix", "Added " + spot.getName() + " to favorites");
							} catch (Exception ex) {}
							break;
						case 2:
							try {
								Log.e("CalvaRix", "Failed to add " + spot.getName() + " to favorites");
							} catch (Exception ex) {}
							break;
						}

					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Uses the JSONObject returned by TokenRequest.execute directly; the other callers in this
	 * class run it on a new Thread. It returns true only when a token was stored and the user
	 * parsed.
	 */
	public boolean getWfToken() {
		Log.d("CalvaRix", "No token found! Trying to get one and store it.");
		TokenRequest tokenRequest = new TokenRequest();
		JSONObject result = tokenRequest.execute(context);

		// A null reply or one without wf_token returns false and leaves the stored state
		// unchanged.
		if (result != null && result.has("wf_token")) {
			Log.d("CalvaRix", "Received a new Token! trying to store it.");
			try {
				String token = result.get("wf_token").toString();
				// The token is committed before the user is parsed, so if wf_user, access_level or
				// wf_username is missing, the JSONException returns false but the new token stays
				// stored.
				context.getSharedPreferences(WFPREFS, 0).edit().putString("token", token).commit();


				JSONObject user = result.getJSONObject("wf_user");
				User u = new User();

				Log.d("CalvaRix", "creating new user");

				u.setToken(token);
				u.setAccessLevel(user.getInt("access_level"));
				u.setUsername(user.getString("wf_username"));
				// Optional fields use opt getters and fall back to an empty string or 0 instead of
				// failing.
				u.setEmail(user.optString("email"));
				u.setMemberLevelName(user.optString("member_level_name"));
				u.setMemberLevel(user.optString("member_level"));
				u.setActiveProfileId(user.optInt("active_profile_id"));
				u.setZip(user.optInt("zip"));
				saveUser(u);      
				return true;
			} catch (JSONException e) {
				Log.e("CalvaRix","RequestManager->getWfToken(): result has no key 'wf_token'!", e);
				return false;
			}
		} else {
			Log.d("CalvaRix", "Something was wrong with the request answer...");
			return false;
		}
	}

	/**
	 * Builds the current user from the currentUser JSON written by saveUser and never returns
	 * null. With no context or no stored user it starts getWfToken on a new thread and returns a
	 * blank User at once, so early callers see defaults until the fetch saves a user.
	 */
	public User getUser() {
		User u = new User();
		if (context != null)
			mPreferences = context.getSharedPreferences(WFPREFS, 0);
		else
			mPreferences = null;
		if (mPreferences != null) {
			String userData = mPreferences.getString("currentUser", "");
			if (userData.equals("")) {
				new Thread(new Runnable() {				
					@Override
					public void run() {
						getWfToken();
					}
				}).start();
			} else {
				Gson gson = new Gson();
				// The token comes from its own preference key, not from the JSON.
				String token = context.getSharedPreferences(WFPREFS, 0).getString("token", "");
				try {
					JSONObject json = new JSONObject(userData);
					u.setToken(token);
					u.setAccessLevel(json.getInt("accessLevel"));
					u.setUsername(json.getString("username"));
					u.setEmail(json.optString("email"));
					u.setMemberLevelName(json.optString("memberLevelName"));
					u.setMemberLevel(json.optString("memberLevel"));
					// activeProfileId may be stored as a string: the text null or a non-numeric
					// string becomes 0 and "57" becomes 57; any other value is read with optInt,
					// which also gives 0 for a JSON null.
					Object activeProfileId = json.get("activeProfileId");
					if (activeProfileId instanceof String) {
						if (activeProfileId.equals("null"))
							u.setActiveProfileId(0);    
						else {
							try {
								u.setActiveProfileId(Integer.parseInt((String)activeProfileId));
							} catch (NumberFormatException ex) {
								u.setActiveProfileId(0);    
							}
						}
					} else
						u.setActiveProfileId(json.optInt("activeProfileId"));

					// the app's User saves it as canToggleAds, the library's (WFHelper) as canAdsToggle
					Boolean canAdsToggle = json.optBoolean("canToggleAds", json.optBoolean("canAdsToggle", true));

					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

					// Reading the user also writes preferences: a user who cannot toggle ads gets
					// show_ads 1, then a showAds of false writes 0, so when both are false the
					// final value is 0, the opposite precedence to the login handlers.
					if(canAdsToggle.booleanValue())
						u.setCanToggleAds("true");
					else {
						u.setCanToggleAds("false");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("show_ads", "1");
						editor.commit();
					}

					Boolean showAds = json.optBoolean("showAds", true);
					if(showAds.booleanValue())
						u.setShowAds("true");
					else {
						u.setShowAds("false");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("show_ads", "0");
						editor.commit();
					}
				} catch (Throwable t) {
					// Any parsing error, such as a missing accessLevel or username, is logged, and
					// the partly filled User is returned.
					Log.e("saved Request Manager ", "Could not parse malformed JSON: " + t);
				}
			}
		} else {
			new Thread(new Runnable() {				
				@Override
				public void run() {
					getWfToken();
				}
			}).start();
		}
		return u;
	}

	/**
	 * serializeNulls keeps unset fields in the JSON as null, so getUser's
	 * json.get("activeProfileId") finds the key even when no profile is set.
	 */
	public void saveUser(User u) {        
		Gson gson = new GsonBuilder().serializeNulls().create();
		mPreferences = context.getSharedPreferences(WFPREFS, 0);
		mPreferences.edit().putString("currentUser", gson.toJson(u)).commit();
	}

	/**
	 * True when the token key holds a non-empty string; a missing key reads as empty.
	 */
	public boolean hasToken() {
		mPreferences = context.getSharedPreferences(WFPREFS, 0);
		String token = mPreferences.getString("token", "");
		return ((token != null) && !token.equals(""));
	}

	/**
	 * Signed-out users get the spot appended to a JSON list in WFPREFS with no duplicate check,
	 * and the handler is not used on that path; signed-in users get a server call against the
	 * active profile.
	 */
	public void addSpotToProfile(final Spot spot, Handler handler) {
		Log.d("AddRemove", String.valueOf(spot.getSpotId()));
		if (!isSignedIn()) {
			mPreferences = context.getSharedPreferences(WFPREFS, 0);
			String localFavoritesData = mPreferences.getString("localFavoritesProfile", "");
			if (localFavoritesData.equals("")) {
				List<Spot> localFavorites = new ArrayList<Spot>();
				localFavorites.add(spot);
				// serializeSpecialFloatingPointValues lets Gson write NaN or infinite fields of a
				// Spot instead of throwing.
				String localFavoritesJSON = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(localFavorites);
				mPreferences.edit().putString("localFavoritesProfile", localFavoritesJSON).commit();
			} else {
				ArrayList<Spot> localFavorites = new ArrayList<Spot>();
				Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
				localFavorites = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>(){}.getType());
				localFavorites.add(spot);
				String localFavoritesJSON = gson.toJson(localFavorites);
				mPreferences.edit().putString("localFavoritesProfile", localFavoritesJSON).commit();
			}
		} else {
			UrlBuilder addToFavUrl = new UrlBuilder(context, "/wxengine/rest/profile/addSpotToProfile");
			addToFavUrl.addParameter("spot_id", String.valueOf(spot.getSpotId()));
			addToFavUrl.addParameter("profile_id", RequestManager.getInstance(context).getUser().getActiveProfileId());

			// Without a caller Handler, a default one toasts the result, what 1 as added and 2 as
			// failed, naming UniversalMapFragment.activeProfileName or Favorites when that is
			// empty.
			Handler addFavoritesHandler = handler != null ? handler : new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String profileName = UniversalMapFragment.activeProfileName;
					if (TextUtils.isEmpty(profileName))
						profileName = "Favorites";
					super.handleMessage(msg);
					switch (msg.what) {   	
					case 1:
						Toast.makeText(context, "Added " + spot.getName() + " to " + profileName, Toast.LENGTH_SHORT).show();
						break;
					case 2: 
						Toast.makeText(context, "Failed to add " + spot.getName() + " to " + profileName, Toast.LENGTH_LONG).show();
						break;
					}
				}
			};

			AddRemoveFavoriteRequest addFavRequest = new AddRemoveFavoriteRequest(context, addFavoritesHandler);
			addFavRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addToFavUrl);
		}
	}

	/**
	 * Adds a place by coordinates, always through the server whatever the sign-in state. The name
	 * is the rounded pair formatted in Locale.US, so 52.123456 and 4.5 give (52.1235,4.5000).
	 */
	public void addSpotToProfileByLatLon(final double lat, final double lng, Handler handler) {
		final String latLng = String.format(Locale.US, "(%.4f,%.4f)", lat, lng);

		UrlBuilder addByLatLngUrl = new UrlBuilder(context, "/wxengine/rest/profile/addSpotToProfile");
		addByLatLngUrl.addParameter("name", latLng);
		addByLatLngUrl.addParameter("lat", lat);
		addByLatLngUrl.addParameter("lon", lng);
		addByLatLngUrl.addParameter("profile_id", RequestManager.getInstance(context).getUser().getActiveProfileId());

		Handler addFavoritesHandler = handler != null ? handler : new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String profileName = UniversalMapFragment.activeProfileName;
				if (TextUtils.isEmpty(profileName))
					profileName = "Favorites";
				super.handleMessage(msg);
				switch (msg.what) {   			
				case 1:
					Toast.makeText(context, "Added " + latLng + " to " + profileName, Toast.LENGTH_SHORT).show();
					break;
				case 2:	
					Toast.makeText(context, "Failed to add " + latLng + " to " + profileName, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		AddRemoveFavoriteRequest addFavRequest = new AddRemoveFavoriteRequest(context, addFavoritesHandler);
		addFavRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addByLatLngUrl);
	}

	/**
	 * Signed out, every local entry with the same spot ID is removed, including duplicates left by
	 * addSpotToProfile, and an empty list leaves storage untouched. Signed in, a server call is
	 * made, and its default handler toasts only on what 1.
	 */
	public void removeSpotFromProfile(final Spot spot, Handler handler) {
		if (!isSignedIn()) {
			mPreferences = context.getSharedPreferences(WFPREFS, 0);
			String localFavoritesData = mPreferences.getString("localFavoritesProfile", "");
			if (!localFavoritesData.equals("")) {
				ArrayList<Spot> localFavorites = new ArrayList<Spot>();
				Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
				localFavorites = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>(){}.getType());
				List<Spot> localFavoritesNew = new ArrayList<Spot>();
				for (Spot favSpot : localFavorites)
					if (favSpot.getSpotId() != spot.getSpotId())
						localFavoritesNew.add(favSpot);
				String localFavoritesJSON = gson.toJson(localFavoritesNew);
				mPreferences.edit().putString("localFavoritesProfile", localFavoritesJSON).commit();
			}			
		} else {
			UrlBuilder removeFromFavUrl = new UrlBuilder(context, "/wxengine/rest/profile/removeSpotFromProfile");
			removeFromFavUrl.addParameter("profile_id", RequestManager.getInstance(context).getUser().getActiveProfileId());
			removeFromFavUrl.addParameter("spot_id", String.valueOf(spot.getSpotId()));

			Handler removeFavoritesHandler = handler != null ? handler : new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String profileName = UniversalMapFragment.activeProfileName;
					if (TextUtils.isEmpty(profileName))
						profileName = "Favorites";
					super.handleMessage(msg);
					switch (msg.what) {   			
					case 1:
						Toast.makeText(context, "Removed " + spot.getName() + " from " + profileName, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};

			AddRemoveFavoriteRequest removeFavRequest = new AddRemoveFavoriteRequest(context, removeFavoritesHandler);
			removeFavRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, removeFromFavUrl);
		}
	}

	/**
	 * A null ConnectivityManager or no active network ends in a NullPointerException, which is
	 * caught and reported as offline.
	 */
	public boolean isOnline() {
		try {      
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo.isConnectedOrConnecting();
		} catch(NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the provider's copy or null; when the spot is not stored, a fetch still starts but
	 * without a listener.
	 */
	public Spot getSpotById(int id) {
		return getSpotById(id, null);
	}

	/**
	 * Always fetches from the server, whether or not the spot is stored locally.
	 */
	public void requestSpotById(int id, IOnSpotSetRequestListener listener) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
		urlBuilder.addParameter("spot_list", String.valueOf(id));
		SpotSetRequest request = new SpotSetRequest(context, 2, listener);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * Cache-first lookup: a row in the spots provider is returned directly. Otherwise the cursor
	 * is closed, a fetch that reports to the listener is started, and null is returned. A null
	 * cursor returns null without fetching.
	 */
	public Spot getSpotById(int id, IOnSpotSetRequestListener listener) {
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Spot.CONTENT_URI, id), null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Spot spot = new Spot();
				spot.populateFromCursor(cursor);
				cursor.close();
				return spot;
			}
			else {
				cursor.close();
				UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
				urlBuilder.addParameter("spot_list", String.valueOf(id));
				SpotSetRequest request = new SpotSetRequest(context, 2, listener);
				request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
			}
		}
		return null;
	}

	/**
	 * Always starts a server fetch and returns the task; the provider query is closed straight
	 * away and has no effect on the result.
	 */
	public SpotSetRequest getSpotByIdAsync(int id, IOnSpotSetRequestListener listener) {
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Spot.CONTENT_URI, id), null, null, null, null);
		if (cursor != null)
			cursor.close();
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
		urlBuilder.addParameter("spot_list", String.valueOf(id));
		SpotSetRequest request = new SpotSetRequest(context, 2, listener);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
		return (request);
	}

	/**
	 * Returns the signed-out favorites; an empty preference gives a new empty list rather than
	 * null.
	 */
	public ArrayList<Spot> getLocalFavorites() {
		mPreferences = context.getSharedPreferences(WFPREFS, 0);
		String localFavoritesData = mPreferences.getString("localFavoritesProfile", "");
		if (localFavoritesData.equals("")) {
			return new ArrayList<Spot>();			
		} else {
			Gson gson = new Gson();
			return gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>(){}.getType());
		}
	}

	/**
	 * The array is kept by reference, so later changes made by the caller show up in updateCache.
	 */
	public void setLastSearchIDs(int[] ids) {
		lastSearchIDs = ids;
	}

	public int[] getLastSearchIDs() {
		return lastSearchIDs;
	}

	// gets the right size for the library
	float pixelToDips(float pixels) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Divides by the scale string from GraphRequest.getScale: if that returns 2, 1080 pixels
		// become 540. A non-numeric string would make Float.valueOf throw.
		return  pixels / Float.valueOf(GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
	}
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 20 dp at density 1.33 is 26.6,
	 * plus 0.5 gives 27.1, which becomes 27.
	 */
	int dipsToPixel(float dips) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)((dips * scale) + 0.5f);
	}

	/**
	 * Signed in means the stored user has a non-zero access level and a username other than Guest
	 * in any letter case; getUser may start a token fetch as a side effect.
	 */
	public boolean isSignedIn() {
		User u = getUser();
		return (u != null && u.getAccessLevel() != 0 && !("Guest".equalsIgnoreCase(u.getUsername())));
	}

	/**
	 * Minutes, read from the string preference auto_refresh with a default of 15; a non-numeric
	 * value makes parseInt throw.
	 */
	private int getAutoUpdateTime() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String refreshTime = prefs.getString("auto_refresh", "15");
		return Integer.parseInt(refreshTime);
	}

	/**
	 * The default handler reacts only to what 2, with a failure toast and a log line; success is
	 * silent unless the caller passes its own handler.
	 */
	public void addProfile(final String name, Handler handler) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/profile/addProfile");
		urlBuilder.addParameter("name", name);
		Handler addProfileHandler = handler != null ? handler : new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2:
					Toast.makeText(context, R.string.FailedToAddNewProfile, Toast.LENGTH_LONG).show();
					Log.d("CalvaRix", "Failed to add " + name + " to profiles");
					break;
				}
			}
		};
		AddRemoveProfileRequest addProfileRequest = new AddRemoveProfileRequest(context, addProfileHandler);
		addProfileRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * The newsletter flag is sent as the text true or false, and primary_activity is sent only
	 * when that preference has been set.
	 */
	public void createFreeAccount(String email, String password, Boolean newsletter, Handler handler){
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/member/addMember");
		urlBuilder.addParameter("email", email);
		urlBuilder.addParameter("password", password);
		urlBuilder.addParameter("newsletter", newsletter.toString());
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String activity = prefs.getString("primary_activity", null);			
		if(activity != null){
			urlBuilder.addParameter("activity", activity);                  
		}

		SignUpFreeRequest signUpFreeRequest = new SignUpFreeRequest(context, handler);
		signUpFreeRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * A maximum of 9999 is sent as the literal text null; trigger 1 is sent as Average and any
	 * other value as Gust. updateAlert sends the same parameters but alert_id in place of spot_id.
	 */
	public void addAlert(Alert alert, Handler handler) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/addAlert");
		urlBuilder.addParameter("alert_devices", alert.getAlertDeviceId());
		urlBuilder.addParameter("end_time", alert.getToTime());
		urlBuilder.addParameter("start_time", alert.getFromTime());
		urlBuilder.addParameter("directions", Util.createStringList(alert.getDirections()));
		urlBuilder.addParameter("days", Util.createStringList(alert.getDays()));
		urlBuilder.addParameter("frequency", String.valueOf(alert.getFrequency()));
		if (alert.getWindMax() == 9999)
			urlBuilder.addParameter("max_threshold", "null");
		else
			urlBuilder.addParameter("max_threshold", alert.getWindMax());
		urlBuilder.addParameter("min_threshold", alert.getWindMin());
		urlBuilder.addParameter("trigger", alert.getTrigger() == 1 ? "Average" : "Gust");
		urlBuilder.addParameter("spot_id", String.valueOf(alert.getSpotId()));

		Log.d("Alerts", urlBuilder.getURI().getPath());
		AddAlertRequest alertRequest = new AddAlertRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * The reply is handled by AddAlertRequest, the same task used by addAlert.
	 */
	public void updateAlert(Alert alert, Handler handler) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/updateAlert");
		urlBuilder.addParameter("alert_devices", alert.getAlertDeviceId());
		urlBuilder.addParameter("end_time", alert.getToTime());
		urlBuilder.addParameter("start_time", alert.getFromTime());
		urlBuilder.addParameter("directions", Util.createStringList(alert.getDirections()));
		urlBuilder.addParameter("days", Util.createStringList(alert.getDays()));
		urlBuilder.addParameter("frequency", String.valueOf(alert.getFrequency()));
		if (alert.getWindMax() == 9999)
			urlBuilder.addParameter("max_threshold", "null");
		else
			urlBuilder.addParameter("max_threshold", alert.getWindMax());
		urlBuilder.addParameter("min_threshold", alert.getWindMin());
		urlBuilder.addParameter("trigger", alert.getTrigger() == 1 ? "Average" : "Gust");
		urlBuilder.addParameter("alert_id", String.valueOf(alert.getAlertId()));

		Log.d("Alerts", urlBuilder.getURI().getPath());
		AddAlertRequest alertRequest = new AddAlertRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	public void removeAlert(int alertId, Handler handler) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/deleteAlert");
		urlBuilder.addParameter("alert_id", String.valueOf(alertId));

		Log.d("Alerts", urlBuilder.getURI().getPath());
		RemoveAlertRequest alertRequest = new RemoveAlertRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * enabled is sent as the text true or false.
	 */
	public void changeAlertStatus(int alertId, boolean enabled, Handler handler) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/changeAlertStatus");
		urlBuilder.addParameter("alert_id", String.valueOf(alertId));
		urlBuilder.addParameter("enabled", String.valueOf(enabled));

		Log.d("Alerts", urlBuilder.getURI().getPath());
		ChangeAlertStatusRequest alertRequest = new ChangeAlertStatusRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * Starts a lookup and returns alertDeviceId at once. The handler stores the reply's ID only
	 * when it arrives, so the value returned is whatever an earlier reply left, or 0.
	 */
	public int getAlertDevice() {
		getAlertDevice(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Integer id = ((AlertDevice) msg.obj).getId();
				Log.d("CalvaRix", "DeviceID: " + id);
				alertDeviceId = id;
			}
		});
		return alertDeviceId;
	}

	public void getAlertDevice(Handler handler) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/getAlertDevices");
		AlertDevicesRequest alertRequest = new AlertDevicesRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * Results are only logged: what 1 counts as success and any other code as failure.
	 */
	public void getAlerts(String deviceTypeIds) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/getAlerts");
		urlBuilder.addParameter("device_type_ids", deviceTypeIds);
		AlertRequest alertRequest = new AlertRequest(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					Log.d("Alerts", "getAlertsSuccess");
				}
				else {
					Log.d("Alerts", "getAlertsFailed");
				}

			}
		});
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * The key gets a GCM_ prefix, and unlike getAlerts this handler treats what 0 as success.
	 */
	public void registerDevice(String registrationKey) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/registerAndroidToken");
		urlBuilder.addParameter("android_token", "GCM_" + registrationKey);

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					Log.d("Alerts", "registerDeviceSuccess");
				}
				else {
					Log.d("Alerts", "registerDeviceFailed");
				}

			}
		};

		RegisterDeviceRequest alertRequest = new RegisterDeviceRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * Same shape as registerDevice against the unregister endpoint, and it also uses
	 * RegisterDeviceRequest for the reply.
	 */
	public void unregisterDevice(String registrationKey) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/alert/unregisterAndroidToken");
		urlBuilder.addParameter("android_token", "GCM_" + registrationKey);

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					Log.d("Alerts", "unregisterDeviceSuccess");
				}
				else {
					Log.d("Alerts", "unregisterDeviceFailed");
				}

			}
		};

		RegisterDeviceRequest alertRequest = new RegisterDeviceRequest(context, handler);
		alertRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * The report is wrapped in OnsiteReportPost before sending, and the URL carries no parameters.
	 */
	public void postOnsiteReport(OnsiteReportData report, PostOnsiteReportRequest.IOnRequestPostedListener listener) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/collection/onsiteReport");
		PostOnsiteReportRequest request = new PostOnsiteReportRequest(context, new OnsiteReportPost(report), listener);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

	/**
	 * No callback is given, so the outcome is not reported to the caller.
	 */
	public void postFeedback(Feedback entry) {
		UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/forecast/addFeedback");
		FeedbackRequest request = new FeedbackRequest(context, entry);
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
	}

}
