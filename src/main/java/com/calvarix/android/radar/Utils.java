/*
 * Builds the time strings and request URLs for radar and satellite map images, and manages the
 * on-disk folders for cached tiles. Every time method here reads or replaces the two shared static
 * formatters, so the pattern and time zone each one holds depend on which method ran last.
 * getUrlArray steps back from now in fixed minute intervals and fills the map fragment's static
 * date lists with the same times it encodes into the URLs.
 */
package com.calvarix.android.radar;

import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
  public static final String DIRECTORY_TOP_APP_SD_CARD = "osmdroid";
  public static final String DIRECTORY_TILES = "tiles";
  public static final String DIRECTORY_TILES_RADAR = "radar";
  
  // Default date format to request radar images
  private static SimpleDateFormat radarDateFormat;
  private static SimpleDateFormat radarDateFormatVisible;

  static {
    // Make sure we're using the actual UTC timezone...
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    // The pattern is quoted so that T and Z come out as literal characters, while the UTC zone set
    // on the next line supplies the hour values.
    Utils.radarDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    Utils.radarDateFormat.setTimeZone(timeZone);
    // No zone is set here, so this formatter uses the device's default zone until
    // getCurrentRadarTimeString replaces it with a UTC one.
    Utils.radarDateFormatVisible = new SimpleDateFormat("dd MMMM  hh:mm aaa");
  }
  
  /**
   * Checks whether the cached static map is more than ten minutes old.
   * @param  lastUpdateDate
   * @return boolean
   */
  public static boolean purgeStaticMapCache(Date lastUpdateDate) {
    Calendar previousCalendar = Calendar.getInstance();
    Calendar newCalendar = Calendar.getInstance();
    
    previousCalendar.setTime(lastUpdateDate);
    newCalendar.setTime(new Date());
    
    long previousTime = previousCalendar.getTimeInMillis();
    long newTime = newCalendar.getTimeInMillis();
    
    long difference = (newTime - previousTime);
    
    // Integer division truncates, so a gap of 10 min 59 s gives 10 and returns false, and a gap of
    // 11 minutes returns true. A date in the future gives a negative value and returns false.
    long diffMinutes = difference / (60 * 1000);
    
    if (diffMinutes > 10) {
      Log.d("purgeStaticMapCache", "true");
      return true;
    }
    else {
      Log.d("purgeStaticMapCache", "false");
      return false;
    }
  }
  
  public static String getFormattedRadarTimeString(Date date)
  {
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    // This also resets the shared formatter to the ISO pattern after getRadarUrlTimeString has
    // replaced it with another pattern.
    Utils.radarDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    Utils.radarDateFormat.setTimeZone(timeZone);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Setting the zone does not change the instant that getTime returns, so the formatter's UTC
    // zone alone decides the output.
    calendar.setTimeZone(timeZone);
    
    return Utils.radarDateFormat.format(calendar.getTime());
  }
  
  public static String getRadarUrlTimeString(Date date) {
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    // This replaces the shared formatter, so any later use of radarDateFormat gets this pattern
    // until getFormattedRadarTimeString runs again.
    Utils.radarDateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
    Utils.radarDateFormat.setTimeZone(timeZone);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.setTimeZone(timeZone);
    
    return Utils.radarDateFormat.format(calendar.getTime());
  }
  
  public static String getVisibleFormattedRadarTimeString(Date date) {
    // Recreating the formatter drops the UTC zone that getCurrentRadarTimeString may have set, so
    // this output uses the device's default zone.
    Utils.radarDateFormatVisible = new SimpleDateFormat("dd MMMM  hh:mm aaa");
    return Utils.radarDateFormatVisible.format(date);
  }
  
  public static String getCurrentRadarTimeString() {
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    
    Utils.radarDateFormatVisible = new SimpleDateFormat("dd MMMM  hh:mm aaa");
    Utils.radarDateFormatVisible.setTimeZone(TimeZone.getTimeZone("UTC"));
    Calendar calendar = Calendar.getInstance();
    Calendar newCalendar = Calendar.getInstance();
    // Times are shown ten minutes in the past, which matches the offset used in
    // getCurrentRadarTimeValue.
    newCalendar.add(Calendar.MINUTE, -10);
    newCalendar.setTimeZone(timeZone);
    
    return Utils.radarDateFormatVisible.format(newCalendar.getTime());
  }
  
  public static Date getCurrentRadarTimeValue() {
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    // A Date holds only an instant, so the UTC zone does not change the returned value.
    Calendar calendar = Calendar.getInstance(timeZone);
    calendar.add(Calendar.MINUTE, -10);
    
    return calendar.getTime();
  }
  
  /**
   * 
   * @param lat
   * @param lon
   * @param zoom
   * @param height
   * @param width
   * @return
   */
  public static String[] getSatelliteUrlArray(double lat, double lon, double zoom, int height, int width) {
    String urlString = "https://radar1.mapservice.example/wxengine/rest/satellite/getMap";
    String productString = "";
    // Gives twelve frames 15 minutes apart with an empty product value.
    return Utils.getUrlArray(lat, lon, zoom, height, width, urlString, productString, 15);
  }
  
  /**
   * Utility Method to get a URL Array
   * @param lat
   * @param lon
   * @param zoom
   * @param height
   * @param width
   * @param urlString
   * @param productString
   * @param minuteStep
   * @return
   */
  private static String[] getUrlArray(double lat, double lon, double zoom, int height, int width, String urlString, String productString, int minuteStep) {
    // Set the Zoom depending on this
    DisplayMetrics metrics = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();
    double newZoom = 0.0;
    if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) { //120
      newZoom += -0.4;
    } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) { //160
      newZoom += 0.0; // do nothing here
    } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) { //240
      newZoom += 0.6;
    }  else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) { //320
      newZoom += 1.0;
    } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) { //480
      newZoom += 1.6;
    } else if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) { //213
      newZoom += 0.4;
    } else { // Go a little higher than 320
      newZoom += 2.4;
    }
    
    // For example, a zoom of 7 on a 240 dpi device becomes 7.6, which %f then writes as 7.600000.
    zoom += newZoom;
    
    String wf_apikey="YOUR_WF_API_KEY";
    
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    
    String[] urls = new String[12]; // Hold all of the urls
    
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(timeZone);
    
    if (UniversalMapFragment.dateStrings != null) {
      UniversalMapFragment.dateStrings.clear();
    }
    
    if (UniversalMapFragment.dateValues != null) {
      UniversalMapFragment.dateValues.clear();
    }

    
    // For each URL in the array, increment the date backwards...
    int i = 12;
    for(i = 12; i > 0; i--)
    {
      calendar.add(Calendar.MINUTE, -minuteStep);
      // The return value is discarded. The call matters only because it resets radarDateFormat to
      // the ISO pattern that the date parameter below uses.
      Utils.getFormattedRadarTimeString(calendar.getTime());
      // The visible formatter's zone is whichever zone the last method to touch it left there,
      // either UTC or the device default.
      UniversalMapFragment.dateStrings.add(Utils.radarDateFormatVisible.format(calendar.getTime()));
      UniversalMapFragment.dateValues.add(calendar.getTime());
      
      // Locale.US keeps %f writing a period as the decimal separator, whatever the device locale.
      String url = String.format(
          Locale.US /* just in case... */, 
          "%s?wf_apikey=%s&center_lat=%f&center_lon=%f&zoom=%f&product=%s&width=%d&height=%d&date=%s", 
          urlString,
          wf_apikey,
          lat, 
          lon, 
          zoom, 
          productString, 
          width, 
          height, 
          Uri.encode(Utils.radarDateFormat.format(calendar.getTime()))
      );
      
      // Save the final URL string.
      urls[12 - i] = url;
    }
    
    // Reverse the Array Lists
    Collections.reverse(UniversalMapFragment.dateStrings);
    Collections.reverse(UniversalMapFragment.dateValues);
    
    return urls;
  }
  
  /**
   * Checks to make sure we're started in the correct location and creates that directory if we need to 
   * @param path
   */
  public static void createWorkingDirectory(String path) {
    // The same message is logged whether the folder already exists or mkdirs fails.
    File workingDirectory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + path);
    if(!workingDirectory.exists()) {
      if(workingDirectory.mkdirs()) {
        Log.d("Utils", "Successfully Created Working Directory");
      } else {
        Log.d("Utils", "Failed to Create Working Directory or Directory Already Exists");
      }
    } else {
      Log.d("Utils", "Failed to Create Working Directory or Directory Already Exists");
    }
  }
  
  public static boolean deleteRecursive(File fileOrDirectory) {
    boolean successfullyDeleted = false;
    
    try {
      boolean childrenDeleted = true;
      if (fileOrDirectory.isDirectory()) {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        // The &= goes on through the remaining children even after one of them fails.
        for (File child : fileOrDirectory.listFiles()) {
          childrenDeleted &= deleteRecursive(child);
        }
      }
      
      // A file that is already absent counts as deleted.
      boolean deleted = fileOrDirectory.delete() || !fileOrDirectory.exists();
      successfullyDeleted = deleted && childrenDeleted;
    } catch (Exception e) {
      
    }
    
    // True means no exception was thrown and every file and directory is gone.
    return successfullyDeleted;
  }
  
  public static boolean deleteAllStaticRadar() {
    File cacheDirectory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), DIRECTORY_TOP_APP_SD_CARD + "/" + DIRECTORY_TILES + "/" + DIRECTORY_TILES_RADAR);
    // Returns false if anything under the tile cache remains or an exception occurred.
    return deleteRecursive(cacheDirectory);
  }
}
