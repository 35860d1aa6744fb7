/*
 * Runs the home-screen widget lifecycle. Update requests hand the widget ids to
 * WidgetUpdateService as queued work. A boot broadcast schedules a repeating inexact alarm that
 * broadcasts to WidgetUpdateReceiver. Deleting widgets removes their per-widget preference keys
 * and their entries in the INSTALLED_WIDGETS set, logging an analytics event for each. createAlarm
 * fills the static alarm manager and pending intent that onDisabled reads, so disabling cancels
 * the alarm only if createAlarm ran earlier in the same process.
 */
package com.calvarix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class CalvaRixWidgetProvider extends AppWidgetProvider {
	/**
	 * Name of the SharedPreferences file that onDeleted edits.
	 */
	public static String PREFERENCES = "calvarix_widget";
	/**
	 * Custom action handled in onReceive to refresh one widget or all of them.
	 */
	public static String WIDGET_UPDATE = "com.calvarix.android.CalvaRixWidgetProvider.WIDGET_UPDATE";
	/**
	 * Extra key naming a single widget id to refresh; when it is absent, every widget of this
	 * provider is refreshed.
	 */
	public static String EXTRA_REFRESH_WIDGET_ID = "EXTRA_REFRESH_WIDGET_ID";
	/**
	 * Both static fields stay null until createAlarm assigns them, and onDisabled needs both to
	 * cancel.
	 */
	static AlarmManager myAlarmManager;
	static PendingIntent myPendingIntent;
	
	/**
	 * Called when the last widget instance is removed; cancels the repeating alarm using the
	 * pending intent kept by createAlarm.
	 */
	@Override
	public void onDisabled(Context context){
		Log.d("CalvaRix", "Disabling widget!");
		if(myAlarmManager != null && myPendingIntent != null){
			myAlarmManager.cancel(myPendingIntent);
		}
		super.onDisabled(context);
	}
	
	 /**
	  * For each deleted id, drops its own preference key and its INSTALLED_WIDGETS entry, then
	  * saves the reduced set once after the loop.
	  */
	 @Override
     public void onDeleted(Context context, int[] appWidgetIds) {
          final SharedPreferences settings = context.getSharedPreferences(PREFERENCES, 0);
          final SharedPreferences.Editor editor = settings.edit();
          final Set<String> currentInstalledWidgets = settings.getStringSet("INSTALLED_WIDGETS", null);
          // The set returned by getStringSet must not be modified, so it is copied into a new
          // HashSet, and a missing set becomes empty.
          final Set<String> installedWidgets = new HashSet<>();
          installedWidgets.addAll(currentInstalledWidgets == null ? new HashSet<String>() : currentInstalledWidgets);

          for (int appWidgetId : appWidgetIds) {
               Log.d("CalvaRix", "Deleting widget " + appWidgetId);
               // The key is the prefix plus the id, e.g. id 17 gives "calvarix_widget17".
               editor.remove("calvarix_widget" + appWidgetId);

               // Only ids still in the set log the event, so an id repeated in the array is logged
               // once, because the first pass removes it.
               if (installedWidgets.contains(String.valueOf(appWidgetId))) {
                    AnalyticsHelper.getInstance().logScreenEvent("Widget_Uninstalled", "Widget_Installed", null, null, context);
                    installedWidgets.remove(String.valueOf(appWidgetId));
               }
          }

          editor.putStringSet("INSTALLED_WIDGETS", installedWidgets);
          // apply writes asynchronously, and the key removals and the new set are stored together.
          editor.apply();

          super.onDeleted(context, appWidgetIds);
     }
	 
	 /**
	  * Schedules a repeating broadcast to WidgetUpdateReceiver, first after 2 seconds and then at
	  * the interval set by the user.
	  */
	 public static void createAlarm(Context context) {
    	 Log.d("CalvaRix", "Creating widget update alarm.");
    	// Create an intent so that the receiver can be started in the future
	     Intent intent=new Intent(context, WidgetUpdateReceiver.class);
	
	     // Make this an explicit broadcast, or it won't fire!
	     intent.setAction("com.calvarix.android.UPDATE_WIDGET");
	     // Request code 0 and this action and component must stay in step with
	     // isReminderServiceAlarmSet, which looks up the same PendingIntent.
	     myPendingIntent=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	     // Setup alarm manager service
	     myAlarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	     // tells alarm manager to schedule a broadcast with intent.
	     //... in 2 seconds
	     long firstTime=SystemClock.elapsedRealtime()+2000;
	     
	     // ... periodic, in minutes
	     int updateInterval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("widget_update_interval", "60"));
	     // Minutes become milliseconds, e.g. 60 gives 60 * 60 * 1000 = 3,600,000; as an int the
	     // product holds at most 35791 minutes.
	     int actualUpdateInterval = updateInterval * 60 * 1000;
	     Log.d("CalvaRix", "Actual Widget Update Interval: " +updateInterval);
	     // ELAPSED_REALTIME does not wake the device, and the inexact repeat lets the system batch
	     // deliveries.
	     myAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, actualUpdateInterval, myPendingIntent);
     }
	 
	 /**
	  * With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
	  * exists, so a non-null result means createAlarm's intent is still registered. Android 12 (S)
	  * and later require a mutability flag, hence FLAG_IMMUTABLE on that branch.
	  */
	 public static boolean isReminderServiceAlarmSet(Context context) {
	        Intent checkIntent = new Intent(context.getApplicationContext(), WidgetUpdateReceiver.class);
	        checkIntent.setAction("com.calvarix.android.UPDATE_WIDGET");
	        int updateFlag;
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	            updateFlag = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
	            PendingIntent myIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, checkIntent, updateFlag);
	            myIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, checkIntent,updateFlag);
	            boolean isSet = (myIntent != null);
	            Log.d("WIDGETSERVICEALARM", "Reminder service alarm is " + (isSet ? "" : "not ") + "set already");
	            return isSet;
	        } else {
	            updateFlag = PendingIntent.FLAG_NO_CREATE;
	            PendingIntent myIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, checkIntent, updateFlag);
	            myIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, checkIntent,updateFlag);
	            boolean isSet = (myIntent != null);
	            Log.d("WIDGETSERVICEALARM", "Reminder service alarm is " + (isSet ? "" : "not ") + "set already");
	            return isSet;
	        }
	    }
	 
	
	 /**
	  * Hands the ids to WidgetUpdateService under "widget_ids"; an empty array enqueues nothing.
	  */
	 @Override
     public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

          Intent intent = new Intent(context, WidgetUpdateService.class);
          intent.putExtra("widget_ids", appWidgetIds);
          Log.d("CalvaRix", "Updating widgets!");
          try {
               if( appWidgetIds.length > 0 ) {
                    WidgetUpdateService.enqueueWork(context, intent);
               }
          } catch (SecurityException | IllegalStateException e) {
               Log.d("WAService", "Service start not allowed right now");
               Log.w("WAService", e.getMessage());
          }

     }
	 
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 Log.d("CalvaRix", "WidgetProvider received: " + intent.getAction());
	     super.onReceive(context, intent);  // receiving the broadcast
	     final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	     final ComponentName thisAppWidgetComponentName =
	             new ComponentName(context.getPackageName(), CalvaRixWidgetProvider.class.getName());

      if (WIDGET_UPDATE.equals(intent.getAction())) {
           // Bundle extra values
           final Bundle extras = intent.getExtras();

           int[] appWidgetIds;

           // getInt returns 0 for a missing key, and 0 is INVALID_APPWIDGET_ID, so no extra means
           // all widgets. An extra of 42 gives {42}.
           if (extras != null && extras.getInt(EXTRA_REFRESH_WIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetIds = new int[]{extras.getInt(EXTRA_REFRESH_WIDGET_ID)};
           } else {
                appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
           }

           this.onUpdate(context, appWidgetManager, appWidgetIds);
      } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
    	  	// Set the alarm here.
    	  	Log.d("CalvaRix", "Starting the widget update alarm!");
    	    // Alarms do not survive a reboot, so the repeating update alarm is scheduled again
    	    // here.
    	    createAlarm(context);
	    } else {
	         super.onReceive(context, intent);
	    }
	 }

}
