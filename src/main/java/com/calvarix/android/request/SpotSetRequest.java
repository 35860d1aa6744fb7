/*
 * Fetches a set of spots on a background thread, stores them in the Spot content provider and
 * hands them to an IOnSpotSetRequestListener. doInBackground adds paging, unit, device, activity
 * and spot-type parameters to the first UrlBuilder, then lets the base Request fetch the JSON
 * reply. It turns the reply's columnar data_values/data_names arrays into Spot objects and
 * ContentValues rows. When signed out, it merges locally stored favorites into the result. The
 * forecast mode given to a constructor sets three flags that steer both the spot_types parameter
 * and that merge. setWindList must be called before execution, and onPostExecute tells observers
 * of the spots URI that data changed.
 */
package com.calvarix.android.request;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.SpotTransformer;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotSetRequest extends Request {

    // Nowcast types
    public static final int OBSERVATION = 0x00;
    /**
     * Values for forecast_mode. Any other number takes the default branch of setupNowcastValues,
     * which asks for spot type 1 only and no nowcast values.
     */
    public static final int NOWCAST = 0x01;
    public static final int BOTH = 0x02;

    // Status codes
    public static final int FAILED = 0x00;
    public static final int SUCCESS = 0x01;

    /**
     * Cleared in onCancelled, and most callbacks also check isCancelled(), so a cancelled request
     * normally reports nothing further.
     */
    private IOnSpotSetRequestListener listener;

    /**
     * When false, only spot type 1 is requested and merged. When true, isObs decides whether type
     * 1 is added alongside types 100 and 101.
     */
    private boolean isNowcast;
    private boolean isObs;
    /**
     * Chooses 1 or 0 for the include_nowcast_obs parameter.
     */
    private boolean getNowcastValues;
    /**
     * When true, search info is reported through onInfoLoaded, and parsing goes on to the spot
     * list even after a non-zero status.
     */
    private boolean isWindList;

    /**
     * doInBackground reads this flag, so it only takes effect if it is set before the task runs.
     */
    public void setWindList(boolean windList) { isWindList = windList; }

    /**
     * Sent only when overwritePage is true; otherwise the request always asks for page "1".
     */
    private String page;
    private boolean overwritePage;

    /**
     * Leaves overwritePage false, so the page field is not used and "1" is added through
     * addParameter.
     */
    public SpotSetRequest(Context context, int forecast_mode, IOnSpotSetRequestListener listener) {
        super(context);
        this.listener = listener;

        setupNowcastValues(forecast_mode);
        page = "1";
    }

    /**
     * The int page is stored as text. For example, page 3 becomes "3" and is sent only if
     * overwritePage is true.
     */
    public SpotSetRequest(Context context, boolean overwritePage, int page, int forecast_mode, IOnSpotSetRequestListener listener) {
        super(context);
        this.listener = listener;

        setupNowcastValues(forecast_mode);
        this.overwritePage = overwritePage;
        this.page = String.valueOf(page);
    }

    /**
     * Example: NOWCAST gives isNowcast=true and isObs=false, so spot_types is "100,101" and
     * include_nowcast_obs is 1. An unknown value such as 7 gives spot_types "1" and
     * include_nowcast_obs 0.
     */
    private void setupNowcastValues(int nowcastType) {
        switch (nowcastType) {
            case OBSERVATION:
                isNowcast = true;
                isObs = true;
                getNowcastValues = false;
                break;
            case NOWCAST:
                isNowcast = true;
                isObs = false;
                getNowcastValues = true;
                break;
            case BOTH:
                isNowcast = true;
                isObs = true;
                getNowcastValues = true;
                break;
            default:
                isNowcast = false;
                isObs = true;
                getNowcastValues = false;
                break;
        }
    }

    /**
     * Only urls[0] is read or changed. The method returns null when a signed-out profile request
     * is served from local favorites, when a map search or wind-list search fails, and when a map
     * search has reported its info. Otherwise it returns the fetched JSON, which may be null.
     */
    @Override
    public JSONObject doInBackground(UrlBuilder... urls) {

        // "35" followed by one digit per build property
        String developer_id = "35" +
                (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
                (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) +
                (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) +
                (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) +
                (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) +
                (Build.TAGS.length()%10) + (Build.TYPE.length()%10) +
                (Build.USER.length()%10);

        // Kept as "UNKNOWN" when the app's own package info cannot be found, so wa_ver is always
        // sent.
        String version = "UNKNOWN";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With overwritePage, the caller's page number goes through addParameterIgnoreReplace;
        // otherwise the fixed "1" goes through addParameter.
        if (overwritePage) {
            urls[0].addParameterIgnoreReplace("page", page);
        } else {
            urls[0].addParameter("page", "1");
        }

        // The three unit values come from base-class getters, so the server replies in the user's
        // chosen units.
        urls[0].addParameter("units_wind", getSpeedUnit())
                .addParameter("units_temp", getTemperatureUnit())
                .addParameter("units_distance", getDistanceUnit())
                .addParameter("device_id", developer_id)
                .addParameter("device_type", "Android")
                .addParameter("include_spot_products","true")
                .addParameter("device_os", Build.VERSION.RELEASE)
                .addParameter("wa_ver", version);

        // The activity parameter is added only when a primary_activity preference has been saved.
        String primaryActivity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("primary_activity", null);

        if (primaryActivity != null) {
            urls[0].addParameter("activity", primaryActivity);
        }
        // Example: mode BOTH sets isNowcast and isObs to true and reaches the last branch,
        // "1,100,101"; mode OBSERVATION does the same.
        if (!isNowcast) {
            urls[0].addParameter("spot_types", "1");
        } else if (!isObs) {
            urls[0].addParameter("spot_types", "100,101");
        } else {
            urls[0].addParameter("spot_types", "1,100,101");
        }

        if (getNowcastValues)
        {
            urls[0].addParameter("include_nowcast_obs", 1);
        }
        else
        {
            urls[0].addParameter("include_nowcast_obs", 0);
        }

        // This static flag is set before the fetch: false for search and lat/lon requests, true
        // for every other path.
        UniversalMapFragment.refreshAds = !(urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch")
                || urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByLatLon"));

        // Read once and used both for the offline profile shortcut below and for marking and
        // merging local favorites.
        boolean loggedIn = RequestManager.getInstance(getContext()).isSignedIn();

        // A signed-out profile request never reaches the network. Local favorites go straight to
        // onSpotsLoaded, and the null return means no provider rows are written.
        if (!loggedIn && urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")) {
            List<Spot> localFavorites = RequestManager.getInstance(getContext()).getLocalFavorites();
            if (listener != null) {
                listener.onSpotsLoaded(localFavorites);
            }
            return null;
        }

        // The base class performs the fetch. A null reply skips all parsing and falls through to
        // return null.
        JSONObject jsonObject = super.doInBackground(urls);
        Log.d("CalvaRixURL", urls[0].getURI().getPath());

        try {
            if (jsonObject != null) {
                JSONObject status = (JSONObject) jsonObject.get("status");

                // Status 2 also requests a new token. Either failure stops parsing after
                // onSpotLoadFailed, except that a map search or a wind list still reports zeros.
                if (status.getInt("status_code") == 2) {
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS CODE " + status.getInt("status_code"));
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS MSG: " + status.getString("status_message"));
                    Log.d("CalvaRix", "spot request get token");
                    RequestManager.getInstance(getContext()).getWfToken();
                    if (listener != null && !isCancelled()) {
                        listener.onSpotLoadFailed();
                    }
                } else if (status.getInt("status_code") != 0) {
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS CODE " + status.getInt("status_code"));
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS MSG: " + status.getString("status_message"));
                    if (listener != null && !isCancelled()) {
                        listener.onSpotLoadFailed();
                    }
                }
                // Example: status 3 on a plain favorites request calls onSpotLoadFailed and
                // returns here. The same status with mapSearchRequest=true continues to the search
                // block, which reports zeros.
                if (status.getInt("status_code") != 0 && !isWindList && !urls[0].getURI().toString().contains("mapSearchRequest=true")) {
                    return jsonObject;
                }

                // The profile name is kept in a static field of UniversalMapFragment, and the
                // profile object must be present or a JSONException ends parsing.
                if (urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")) {
                    JSONObject profile = (JSONObject) jsonObject.get("profile");
                    Log.d("CalvaRixProfile", "Active Profile Name: " + profile.getString("name"));
                    UniversalMapFragment.activeProfileName = profile.getString("name");
                }

                // This block handles search-info reporting for map searches on the search path and
                // for every wind-list request.
                if (urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") || isWindList) {
                    Log.d("url", urls[0].getURI().getPath());
                    if (urls[0].getURI().toString().contains("mapSearchRequest=true") || isWindList) {
                        Log.d("search string", "true");
                        // This checks the base class getStatusCode(), not the status object parsed
                        // above.
                        if (getStatusCode() == 0) {
                            double search_lat = jsonObject.getDouble("search_lat");
                            double search_lon = jsonObject.getDouble("search_lon");
                            int accuracy = jsonObject.getInt("accuracy");
                            int spot_count = jsonObject.getInt("spot_count");
                            // The order is latitude, longitude, accuracy, spot count, with the two
                            // ints widened to double.
                            double results[] = {search_lat, search_lon, accuracy, spot_count};

                            if (listener != null && !isCancelled()) {
                                listener.onInfoLoaded(results);
                            }
                        } else {
                            // On failure, listeners receive four zeros and parsing stops, so no
                            // spots are stored or delivered.
                            double results[] = {0, 0, 0, 0};
                            if (listener != null && !isCancelled()) {
                                listener.onInfoLoaded(results);
                            }
                            return null;
                        }

                        // A map search ends after reporting info; a wind-list request continues to
                        // parse and store its spots.
                        if (!isWindList) {
                            return null;
                        }
                    }
                }

                // Each data_values entry is an array whose positions match data_names.
                // toJSONObject below pairs them, so names ["spot_id","name"] with row [42,"Bay"]
                // become {"spot_id":42,"name":"Bay"}.
                JSONArray dataValues = jsonObject.getJSONArray("data_values");
                JSONArray dataNames = jsonObject.getJSONArray("data_names");
                Log.d("CalvaRix", "Number of search results: " + dataValues.length());

                // The search centre is saved only when both coordinates are non-zero, so a centre
                // on the equator or prime meridian is not saved. Saving also sets wind_list_mode
                // to 2 and clears searchTerm.
                if (jsonObject.has("search_lat") && jsonObject.has("search_lon")) {
                    double sLat = jsonObject.getDouble("search_lat");
                    double sLon = jsonObject.getDouble("search_lon");
                    if (sLat != 0 && sLon != 0) {

                        if (getContext() != null) {
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("wind_list_mode", 2).apply();
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat("last_lat", (float) sLat).apply();
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat("last_lon", (float) sLon).apply();
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("searchTerm", "").apply();
                        }
                    }
                }

                // Fetched once before the loop and used both to mark rows as favorites and to
                // merge them into the list when signed out.
                List<Spot> localFavorites = RequestManager.getInstance(getContext()).getLocalFavorites();

                ContentValues[] cvals = new ContentValues[dataValues.length()];
                List<Spot> rawSpotSet = new ArrayList<>(dataValues.length());
                // Expects timestamps with a numeric zone offset, such as +0000 after the seconds.
                // Any other form falls back to setTimestampByString.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

                for (int i = 0; i < dataValues.length(); i++) {
                    JSONObject row = dataValues.getJSONArray(i).toJSONObject(dataNames);

                    Spot spot = new Spot();

                    // A failure here, such as a missing wind_desc or current_time_local, only
                    // drops this Spot from rawSpotSet. The provider row below is still built.
                    try {
                        spot.setWindDirectionTxt(row.optString("dir_text"));

                        spot.setName(row.optString("name"));
                        spot.setSourceMessage(row.optString("source_message"));
                        spot.setSpotMessage(row.optString("spot_message"));
                        spot.setStatusMessage(row.optString("status_message"));

                        JSONArray idsArray = row.optJSONArray("spot_product_ids");

                        List<String> productIds = new ArrayList<>();
                        if (idsArray != null) {
                            for (int j = 0; j < idsArray.length(); j++) {
                                productIds.add(idsArray.getString(j));
                            }
                        }
                        spot.setProductIds(productIds);

                        try {
                            spot.setTimestamp(sdf.parse(row.optString("timestamp")));
                        } catch (ParseException e) {
                            spot.setTimestampByString(row.optString("timestamp"));
                        }

                        spot.setFavSpotId(row.optInt("fav_spot_id",0));

                        spot.setSpotId(row.optInt("spot_id"));
                        spot.setWindDirectionDeg(row.optInt("dir"));
                        spot.setFavoriteSortOrder(row.optInt("fav_sort_order"));

                        spot.setProvider(row.optInt("provider"));
                        spot.setRank(row.optInt("spot_rank"));
                        spot.setRegionId(row.optInt("region_id"));
                        spot.setStatusID(row.optInt("spot_status"));
                        spot.setType(row.optInt("type"));


                        // A missing avg becomes 999.99 here and in the provider row. The other
                        // optDouble fields without a default become NaN.
                        spot.setWindSpeedAvg(row.optDouble("avg", 999.99));
                        spot.setWindSpeedGust(row.optDouble("gust"));
                        spot.setLatitude(row.optDouble("lat"));
                        spot.setLongitude(row.optDouble("lon"));
                        spot.setWindSpeedLull(row.optDouble("lull"));

                        spot.setWaveHeight(row.optDouble("wave_height"));
                        spot.setWavePeriod(row.optDouble("wave_period"));

                        spot.setAirTemp(row.optDouble("atemp"));
                        spot.setWaterTemp(row.optDouble("wtemp"));
                        spot.setPressure(row.optDouble("pres"));

                        spot.setDistance(row.optDouble("distance"));

                        spot.setCalvaRixActive(row.optBoolean("wind_alert_active"));
                        spot.setCalvaRixExists(row.optBoolean("wind_alert_exists"));
                        spot.setFavorite(row.optBoolean("is_favorite"));
                        spot.setUpgradeAvailable(row.optBoolean("upgrade_available"));
                        spot.setWindDesc(row.getString("wind_desc"));

                        // The observation time is set only when the field is present and not JSON
                        // null; otherwise the Spot keeps its default.
                        if (!row.isNull("last_wind_ob_utc")) {
                            spot.setLastWindObTimestamp(row.getLong("last_wind_ob_utc"));
                        }

                        spot.setCurrentLocalTime(row.getString("current_time_local"));

                        rawSpotSet.add(spot);
                    }catch (Exception e){
                       e.printStackTrace();
                    }


                    // adding spot to table
                    ContentValues cval = new ContentValues();
                    // This row is built outside the inner try. getString or getInt on name,
                    // spot_id, spot_status, type, lat or lon throws JSONException, which ends the
                    // whole loop and reaches the outer catch.
                    cval.put("wind_direction_text", row.optString("dir_text"));
                    cval.put("name", row.getString("name"));
                    cval.put("source_message", row.optString("source_message"));
                    cval.put("spot_message", row.optString("spot_message"));
                    cval.put("status_message", row.optString("status_message"));
                    cval.put("timestamp", row.optString("timestamp"));
                    cval.put("wind_desc", row.optString("wind_desc"));

                    cval.put("fav_spot_id", row.optInt("fav_spot_id",0));

                    // The server's spot_id becomes the provider row id used by the update below.
                    cval.put("_id", row.getInt("spot_id"));
                    cval.put("wind_direction_deg", row.optInt("dir"));
                    cval.put("favorite_sort_order", row.optInt("fav_sort_order"));

                    cval.put("provider", row.optInt("provider", 0));
                    // A null or missing spot_rank is stored as rank 0 instead of failing.
                    if (row.isNull("spot_rank"))
                        cval.put("rank", 0);
                    else
                        cval.put("rank", row.getInt("spot_rank"));
                    cval.put("region_id", row.optInt("region_id"));
                    cval.put("status_id", row.getInt("spot_status"));
                    cval.put("spot_type", row.getInt("type"));


                    cval.put("wind_speed_average", row.optDouble("avg", 999.99));
                    cval.put("wind_speed_gust", row.optDouble("gust"));
                    cval.put("latitude", row.getDouble("lat"));
                    cval.put("longitude", row.getDouble("lon"));
                    cval.put("wind_speed_lull", row.optDouble("lull"));

                    cval.put("wave_height", row.optDouble("wave_height"));
                    cval.put("wave_period", row.optDouble("wave_period"));

                    cval.put("air_temperature", row.optDouble("atemp"));
                    cval.put("water_temperature", row.optDouble("wtemp"));
                    cval.put("pressure", row.optDouble("pres"));

                    // Distance defaults to 0 here, while the Spot above gets NaN when it is
                    // missing.
                    cval.put("distance", row.optDouble("distance", 0));

                    cval.put("alert_active", row.optBoolean("wind_alert_active"));
                    cval.put("alert_exists", row.optBoolean("wind_alert_exists"));

                    cval.put("is_favorite", row.optBoolean("is_favorite"));
                    cval.put("upgrade_available", row.optBoolean("upgrade_available"));

                    // A missing or null observation time is stored as 0.
                    cval.put("last_wind_ob_utc", row.optLong("last_wind_ob_utc", 0));

                    // When signed out, the server does not know local favorites, so a row whose id
                    // matches one of them is marked as a favorite.
                    if (!loggedIn) {
                        for (Spot spot1 : localFavorites) {
                            if (spot1.getSpotId() == row.getInt("spot_id")) {
                                cval.put("is_favorite", true);
                                break;
                            }
                        }
                    }

                    // Every row from a profile request is a favorite, whatever is_favorite said.
                    if (urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")) {
                        cval.put("is_favorite", true);
                    }

                    cvals[i] = cval;

                    // The row is first updated by id. A new row is inserted only if nothing was
                    // updated and the path is not getSpotSetByList, so list requests refresh
                    // existing rows but never add rows in this step.
                    if (getContext().getContentResolver().update(ContentUris.withAppendedId(Spot.CONTENT_URI, row.getInt("spot_id")), cval, null, null) < 1 && !urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByList")) {
                        getContext().getContentResolver().insert(Spot.Spots.CONTENT_URI, cval);
                    }

                }
                Log.d("counter3", "breakpoint");
                // Reached only if every row was built without a JSONException, so every cvals
                // entry is filled when bulkInsert runs.
                getContext().getContentResolver().bulkInsert(Spot.Spots.CONTENT_URI, cvals);

                Log.d("Alerts", urls[0].getURI().getPath());
                // For alert requests, the parsed spots are also transformed and kept in a static
                // field of AllAlertsFragment.
                if (urls[0].getURI().toString().contains("alertRequest=true")) {
                    Log.d("Alerts", "activeAlertsAssigned");
                    AllAlertsFragment.activeAlerts = SpotTransformer.transformList(rawSpotSet);
                }

                // Both branches below copy every parsed spot, so filteredSpots starts as a copy of
                // rawSpotSet.
                List<Spot> filteredSpots = new ArrayList<>();

                if(urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") ||
                        urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByLatLon")||
                        urls[0].getPath().equals("/wxengine/rest/spot/getSpotSetByZoomLevel")){
                    for (Spot set : rawSpotSet) {
                        filteredSpots.add(set);
                    }
                }else {
                    for (Spot set : rawSpotSet) {
                        filteredSpots.add(set);
                    }
                }


                // When signed out, local favorites are appended using the same type rule as
                // spot_types, skipping ids already present. Example: a NOWCAST request adds a
                // type-101 favorite but not a type-1 favorite.
                if (!loggedIn && !isWindList) {
                    if (!isNowcast) {
                        for (Spot spot: localFavorites) {
                            if (spot.getType() == 1 && !containsSpot(filteredSpots, spot)) {
                                filteredSpots.add(spot);
                            }
                        }
                    } else {
                        if (!isObs) {
                            for (Spot spot : localFavorites) {
                                if ((spot.getType() == 100 || spot.getType() == 101) && !containsSpot(filteredSpots, spot)) {
                                    filteredSpots.add(spot);
                                }
                            }
                        } else {
                            for (Spot spot : localFavorites) {
                                if (!containsSpot(filteredSpots, spot))
                                    filteredSpots.add(spot);
                            }
                        }
                    }
                }


                // The final result includes spots whose Spot fields parsed cleanly, plus any
                // merged favorites.
                if (listener != null && !isCancelled()) {
                    listener.onSpotsLoaded(filteredSpots);
                }
            }
        } catch (JSONException e) {
            // Any JSON error, such as a missing status, data array or required field, reports
            // failure. Unlike the other failure callbacks, this one does not check isCancelled().
            if (listener != null) {
                listener.onSpotLoadFailed();
            }
            Log.e("CalvaRix", "SpotSetRequest: JSON Exception", e);
        }
        // The raw reply is passed on to onPostExecute, or null if the fetch failed.
        return jsonObject;
    }

    /**
     * Matches by spot id only, using a linear scan of the list for each favorite checked.
     */
    private static boolean containsSpot(List<Spot> spots, Spot spot) {
        for (Spot s : spots) {
            if (s.getSpotId() == spot.getSpotId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Observers of the spots URI are notified after every completed run, even when nothing was
     * written or the reply was null.
     */
    @Override
    public void onPostExecute(JSONObject json) {
        context.getContentResolver().notifyChange(Spot.Spots.CONTENT_URI, null);
        super.onPostExecute(json);
    }

    /**
     * Dropping the listener stops the null-checked callbacks in doInBackground from reaching a
     * caller that cancelled.
     */
    @Override
    protected void onCancelled(JSONObject result) {
        super.onCancelled(result);
        listener = null;
    }

    /**
     * onSpotsLoaded receives the parsed or merged spots, onInfoLoaded receives search info, and
     * onSpotLoadFailed signals an error status or a parse error. This request never calls
     * onSpotMarkerLoaded.
     */
    public interface IOnSpotSetRequestListener {
        void onSpotsLoaded(List<Spot> spots);
        void onSpotMarkerLoaded(Spot spot);
        void onInfoLoaded(double[]  info);
        void onSpotLoadFailed();
    }


}
