/*
 * Downloads a graph image from a built URL into the app's cache directory and posts the saved
 * file's path to a Handler. doInBackground adds the raw format, wind units, device and version
 * parameters and an optional activity, then names the file after the URL's hash code. It returns
 * null, so the result travels only through the message's obj field, which is null when the
 * download fails. getScale maps a screen density to a scale string for callers.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class GraphRequest extends Request {
	
	public static String HIDE_WATERMARK = "true";
	public static String HIDE_ARROWS = "false";
	public static String TIME_OFFSET_LONG = "6";
	
	public static String COLOR_BG = "0xffffff";
	
	
	public static String COLOR_AXES = "0xffffff";
	public static String COLOR_AXES_BLACK = "0x000000";
	
	public static float GRAPH_HEIGHT = 202;
	public static float LONG_GRAPH_HEIGHT = 260;
	
	private static String SCALE_LOW_DENSITY = "1";
	private static String SCALE_MID_DENSITY = "1.5";
	private static String SCALE_HIGH_DENSITY = "2";
	private static String SCALE_XHIGH_DENSITY = "2.5";
	
	private Handler mHandler;
	
	public GraphRequest(Context context, Handler h) {
		super(context);
		
		mHandler = h;
	}

	@Override
	public JSONObject doInBackground(UrlBuilder... params) {
		// Same scheme as the onsite reports request: "35" followed by thirteen digits, each a
		// Build string's length modulo 10.
		String DEVICE_ID = "35" +
		         Build.BOARD.length()%10 +
		         Build.BRAND.length()%10 +
		         Build.CPU_ABI.length()%10 +
		         Build.DEVICE.length()%10 +
		         Build.DISPLAY.length()%10 +
		         Build.HOST.length()%10 +
		         Build.ID.length()%10 +
		         Build.MANUFACTURER.length()%10 +
		         Build.MODEL.length()%10 +
		         Build.PRODUCT.length()%10 +
		         Build.TAGS.length()%10 +
		         Build.TYPE.length()%10 +
		         Build.USER.length()%10 ;
		
		String version = "UNKNOWN";
		
		try {
			version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		UrlBuilder urlBuilder = params[0];
		urlBuilder.setFormat("raw");
		
		// Only the wind unit is added; no temperature or distance units are sent here.
		urlBuilder.addParameter("units_wind", getSpeedUnit());
		urlBuilder.addParameter("device_id", DEVICE_ID)
		.addParameter("device_type", "Android")
		.addParameter("device_os", Build.VERSION.RELEASE)
		.addParameter("wa_ver", version);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		String primaryActivity = sp.getString("primary_activity", null);
		
		if(primaryActivity != null)
			params[0].addParameter("activity", primaryActivity);
		
		URL imgURL = null;
			
		String downloadedFileName = null;
		
		try {
			imgURL = params[0].getURI().toURL();
			// The same URL always yields the same name, such as "-1423" or "98123", so repeating a
			// request overwrites the earlier file.
			downloadedFileName = String.valueOf(imgURL.hashCode()); 
		
		}catch(MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		downloadedFileName = DownloadFromUrl(imgURL, getContext().getCacheDir(), downloadedFileName);
		
		Log.d("CalvaRix", imgURL.toString());
		
		Message imageMsg = new Message();
		// The message's what stays 0, so handlers tell results apart only by obj holding a path
		// string or null.
		imageMsg.obj = downloadedFileName;
		
		mHandler.sendMessage(imageMsg);
		
		return null;
	}
	
	/**
	 * Reads the whole body one byte at a time into a buffer that starts at 50 bytes and grows,
	 * then writes it to dir/filename in one call, replacing any file of that name. Returns the
	 * full path, or null if opening, reading or writing throws IOException.
	 */
	public static String DownloadFromUrl(URL url, File dir, String filename) {
		 String fullPath = null;
		
         try {
        	 fullPath = dir+ File.separator + filename;
        	 File file = new File(fullPath);
        	 
        	 
        	 long startTime = System.currentTimeMillis();
        	 Log.d("ImageManager", "download begining");
        	 Log.d("ImageManager", "download url:" + url.getPath());
        	 Log.d("ImageManager", "downloaded file name:" + fullPath); 

	         /* Open a connection to that URL. */
	         URLConnection ucon = url.openConnection();
	         
	         /*
	          * Define InputStreams to read from the URLConnection.
	          */
	         InputStream is = ucon.getInputStream();
	         BufferedInputStream bis = new BufferedInputStream(is);

	         /*
	          * Read bytes to the Buffer until there is nothing more to read(-1).
	          */
	         
	         ByteArrayBuffer baf = new ByteArrayBuffer(50);
	         int current = 0;
	         try {
	        	 // read returns -1 at end of stream; any other value is a byte from 0 to 255,
	        	 // which is cast back to a byte here.
	        	 while ((current = bis.read()) != -1) {
	                 baf.append((byte) current);
	        	 }
	         } finally {
	        	 bis.close();
	         }

	         /* Write the bytes read to the file. */
	         FileOutputStream fos = new FileOutputStream(file);
	         try {
	        	 fos.write(baf.toByteArray());
	         } finally {
	        	 fos.close();
	         }
	         Log.d("ImageManager", "download ready in"
	                         + ((System.currentTimeMillis() - startTime) / 1000)
	                         + " sec");

	       } catch (IOException e) {
	         Log.d("ImageManager", "Error: " + e);
	         return null;
	       }
		
		return fullPath;
	}

	/**
	 * Screen width in pixels from the current display metrics, widened to float.
	 */
	private float getDisplayWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	private float getDisplayHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Matches exact values only: 120 gives "1", 160 gives "1.5", 240 gives "2", and any other
	 * density, such as 320 or 213, gives "2.5".
	 */
	public static String getScale(int densityDpi) {
		if(densityDpi == 120) {
			return SCALE_LOW_DENSITY;
		} else if(densityDpi == 160) {
			return SCALE_MID_DENSITY;
		} else if(densityDpi == 240){
			return SCALE_HIGH_DENSITY;
		} else {
			return SCALE_XHIGH_DENSITY;
		}
	}
}
