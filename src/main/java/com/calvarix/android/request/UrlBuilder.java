/*
 * Builds HTTPS addresses for the wxengine REST service from string resources for the base URL, API
 * version and key, plus a uid derived from the device. The constructor fixes the path and, when
 * RequestManager has a user, writes the standard query of format, version, key, token, uid and an
 * optional profile_id. addParameter calls then append or overwrite further pairs, and getURI turns
 * the accumulated text into a URI. Every pair is written with a trailing "&", which the overwrite
 * pattern relies on. getTokenURI is a separate static route for the token call, which needs no
 * user.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.data.User;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

//url builder of the wind data api

public class UrlBuilder {

  /**
   * Paths are appended directly to the base URL resource, so each begins with "/".
   */
  public static final String PATH_GET_TOKEN = "/wxengine/rest/session/getToken";
  public static final String PATH_PURGE_TOKEN = "/wxengine/rest/session/purgeToken";
  public static final String PATH_CHECK_TOKEN = "/wxengine/rest/session/checkToken";
  public static final String PATH_AUTH_USER = "/wxengine/rest/session/authUser";

  public static final String PATH_ADD_MEMBER = "/wxengine/rest/member/addMember";
  public static final String PATH_DELETE_ACCOUNT = "/wxengine/rest/member/deleteMember";
  public static final String PATH_GET_MEMBERSHIP_FEATURES = "/wxengine/rest/member/getProducts";
  public static final String PATH_RESET_PASSWORD = "/wxengine/rest/member/sendPasswordResetToken";

  public static final String PATH_GET_ALERT_DEVICES = "/wxengine/rest/alert/getAlertDevices";
  public static final String PATH_GET_ALERT_HISTORY = "/wxengine/rest/alert/getAlertHistory";
  public static final String PATH_GET_ALERTS = "/wxengine/rest/alert/getAlerts";

  public static final String PATH_ADD_ALERT = "/wxengine/rest/alert/addAlert";
  public static final String PATH_DELETE_ALERT = "/wxengine/rest/alert/deleteAlert";
  public static final String PATH_CHANGE_ALERT_STATUS = "/wxengine/rest/alert/changeAlertStatus";
  public static final String PATH_UPDATE_ALERT = "/wxengine/rest/alert/updateAlert";

  public static final String PATH_ADD_CONTAINER_TO_PROFILE = "/wxengine/rest/profile/addContainerToProfile";
  public static final String PATH_ADD_FAVORITE = "/wxengine/rest/profile/addSpotToProfile";
  public static final String PATH_LIST_PROFILES = "/wxengine/rest/profile/getProfiles";
  public static final String PATH_ADD_PROFILE = "/wxengine/rest/profile/addProfile";
  public static final String PATH_PUSH_SORTED_SPOTS = "/wxengine/rest/profile/sortSpotsInProfile";
  public static final String PATH_REMOVE_FAVORITE = "/wxengine/rest/profile/removeSpotFromProfile";
  public static final String PATH_REMOVE_PROFILE = "/wxengine/rest/profile/deleteProfile";
  public static final String PATH_UPDATE_PROFILE = "/wxengine/rest/profile/updateProfile";

  public static final String PATH_REGISTER_DEVICE = "/wxengine/rest/alert/registerAndroidToken";
  public static final String PATH_UNREGISTER_DEVICE = "/wxengine/rest/alert/unregisterAndroidToken";

  public static final String PATH_GET_PRIMARY_ACTIVITIES = "/wxengine/rest/common/getPrimaryActivityList";
  public static final String PATH_GET_TESTIMONIALS = "/wxengine/rest/common/getTestimonials";

  public static final String PATH_GET_AVAILABLE_MODELS = "/wxengine/rest/model/getAvailableModelsBySpot";
  public static final String PATH_GET_MODEL_DATA = "/wxengine/rest/model/getModelDataBySpot";
  public static final String PATH_GET_AVAILABLE_MODELS_BY_LAT_LON = "/wxengine/rest/model/getAvailableModelsByLatLon";
  public static final String PATH_GET_MODEL_DATA_BY_LAT_LON = "/wxengine/rest/model/getModelDataByLatLon";
  
  public static final String PATH_GET_AVAILABLE_OPERATIONAL_FORECASTS = "/wxengine/rest/forecast/getAvailableOperationalForecasts";
  public static final String PATH_GET_OPERATIONAL_FORECAST = "/wxengine/rest/forecast/getOperationalForecast";
  public static final String PATH_POST_FEEDBACK = "/wxengine/rest/forecast/addFeedback";

  public static final String PATH_GET_GRAPH = "/wxengine/rest/graph/getGraph";

  public static final String PATH_GET_SPOT_BY_ID = "/wxengine/rest/spot/getSpotSetByList";
  public static final String PATH_GET_SPOT_BY_LOCATION = "/wxengine/rest/spot/getSpotSetByLatLon";
  public static final String PATH_GET_SPOT_BY_SEARCH = "/wxengine/rest/spot/getSpotSetBySearch";
  public static final String PATH_GET_SPOT_BY_ZOOM_LEVEL = "/wxengine/rest/spot/getSpotSetByZoomLevel";
  public static final String PATH_GET_FAVORITES = "/wxengine/rest/spot/getSpotSetByProfile";

  public static final String PATH_GET_ONSITE_REPORTS = "/wxengine/rest/report/getOnsiteReportSet";
  public static final String PATH_POST_ONSITE_REPORTS = "/wxengine/rest/collection/onsiteReport";

  public static final String PATH_LOG = "/wxengine/rest/log/addMessage";
  
  public static final String PATH_GET_AD = "/wxengine/rest/ad/getBannerAd";

  public static final String FORMAT_JSON = "json";
  public static final String FORMAT_RAW = "raw";

  private String format;
  private String apiVersion;
  private String apiKey;
  /**
   * Grows in place: base URL first, then the path and query pairs. It is null when the constructor
   * got no context.
   */
  private String url;
  private String uid;
  private String path;
  private User user;
  private URI result = null;


  public String getFormat() {
    return format;
  }


  /**
   * Rewrites the old format text in url before storing the new value, e.g. "?format=json&" becomes
   * "?format=raw&". The order matters because getFormat still returns the old value at that point.
   */
  public void setFormat(String format) {
    this.url = this.url.replace(getFormat(), format);
    this.format = format;
  }

  /**
   * Builds the token request URI without a user or token, and returns null if the URI cannot be
   * built.
   */
  public static URI getTokenURI(Context context) {
    String version = context.getString(R.string.ApiVersion);
    String apikey = context.getString(R.string.ApiKey);
    String url = context.getString(R.string.ProductionApiUrl);
    // uid is "35" followed by thirteen digits, each the length of one Build field modulo 10: a
    // 7-character MODEL contributes 7, and a 12-character BOARD contributes 2.
    String uid = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
        + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
        + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
        + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
    url += PATH_GET_TOKEN + "?format=json&v=" + version + "&wf_apikey=" + apikey + "&uid=" + uid;
    URI erg = null;

    try {
      // This URI constructor quotes characters that are illegal in a URI instead of failing on
      // them. The leading "//" makes the rest parse as authority, path and query.
      erg = new URI("https", "//" + url, null);
    } catch (URISyntaxException e) {
      Log.e("CalvaRix", "wrong URI syntax!", e);
    }
    return erg;
  }


  /**
   * Sets up the base URL and uid. The query is written only when a user is known, so without a
   * user url is just the base address and later parameters follow it directly.
   */
  public UrlBuilder(Context context, String path) {

    // A null context leaves every field null, and addParameter then does nothing because it checks
    // url first.
    if (context == null)
      return;
    format = FORMAT_JSON;
    apiVersion = context.getString(R.string.ApiVersion);
    apiKey = context.getString(R.string.ApiKey);
    url = context.getString(R.string.ProductionApiUrl);
    uid = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
        + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
        + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
        + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
    setPath(path);

    user = RequestManager.getInstance(context).getUser();

    if (user != null) {

      url += path + "?format=" + getFormat();

      // Ends with "&" so that the next pair can be appended directly.
      url += "&v=" + apiVersion + "&wf_apikey=" + apiKey + "&wf_token=" + user.getToken() + "&uid=" + uid + "&";

      // profile_id is added only outside these five endpoints and only for a positive active
      // profile id. For example, id 3 on getSpotSetByProfile adds "profile_id=3&", while addAlert
      // never gets it.
      if (!(path.contains(PATH_ADD_FAVORITE) || path.contains(PATH_LIST_PROFILES) || path.contains(PATH_ADD_ALERT)
          || path.contains(PATH_GET_ALERTS) || path.contains(PATH_UPDATE_ALERT))) {
        if (user.getActiveProfileId() > 0) {
          url += "profile_id=" + user.getActiveProfileId() + "&";
        }
      }

    }
  }


  /**
   * Errors are logged, not thrown, and the value returned is then whatever result held before,
   * which starts as null.
   */
  public URI getURI() {

    try {

      if (url.contains("wf_pass")) { // password requests keep the host apart from the path and query, which go as given

        // The host is the text before the first "/" and the file is the rest. A url with no "/"
        // throws IndexOutOfBoundsException, which is caught below.
        result =
            new URL("https", url.substring(0, url.indexOf("/")), -1, url.substring(url.indexOf("/"))).toURI();

      } else {

        // The single-string constructor rejects illegal characters, so values must already be
        // encoded, as addParameter does.
        result = new URI("https://" + url);

      }

    } catch (URISyntaxException e) {
      Log.e("CalvaRix", "Wrong URI syntax!", e);
    } catch (MalformedURLException e) {
      Log.e("CalvaRix", "Wrong URI syntax!", e);
    } catch (IndexOutOfBoundsException e) {
      Log.e("CalvaRix", "Wrong URI syntax!", e);
    }

    return result;
  }

  /**
   * Appends a pair, or overwrites its value if the name already follows "?" or "&". The value is
   * percent-encoded, so it cannot contain a raw "&".
   */
  public UrlBuilder addParameter(String parameter, String value) {

    if (url != null) {
      if (url.contains("?" + parameter + "=") || url.contains("&" + parameter + "=")) {
        // The pattern matches the name, its value and the closing "&", and keeps the leading
        // separator: "?format=json&v=1&" with v=2 becomes "?format=json&v=2&". Only the first
        // match is replaced.
        url = url.replaceFirst("([?&])" + parameter + "=[^&]*&", "$1" + parameter + "=" + Uri.encode(value) + "&");
      } else {
        url += parameter + "=" + Uri.encode(value) + "&";
      }
    }

    return this;
  }
  
  /**
   * Always appends, so a name can appear several times in the query.
   */
  public UrlBuilder addParameterIgnoreReplace(String parameter, String value) {
    if (url != null) {
      url += parameter + "=" + Uri.encode(value) + "&";
    }

    return this;
  }

  /**
   * The number overloads convert through String.valueOf, so 2.5 becomes "2.5", and then reuse the
   * replacing addParameter.
   */
  public UrlBuilder addParameter(String parameter, int value) {
    return addParameter(parameter, String.valueOf(value));
  }

  public UrlBuilder addParameter(String parameter, double value) {
    return addParameter(parameter, String.valueOf(value));
  }

  /**
   * Only stores the field; url keeps the path the constructor already wrote.
   */
  public void setPath(String path) {
    this.path = path;
  }


  public String getPath() {
    return path;
  }

}
