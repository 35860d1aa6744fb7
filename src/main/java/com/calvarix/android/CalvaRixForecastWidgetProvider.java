/*
 * Keeps the home-screen forecast widgets refreshed. createAlarm sets a repeating alarm that fires
 * a broadcast to WidgetForecastUpdateReceiver, and onReceive sets it again after boot. Explicit
 * WIDGET_UPDATE broadcasts and the system's own update calls reach onUpdate, which passes the
 * widget ids to WidgetForecastUpdateService. The alarm manager and pending intent are static and
 * shared across calls in one process, and onDisabled uses them to cancel the alarm once the last
 * widget is removed.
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
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Define class for widgets.
 */
public class CalvaRixForecastWidgetProvider extends AppWidgetProvider {
    /**
     * Set by createAlarm; in a process where it has not run they stay null, and onDisabled then
     * has nothing to cancel.
     */
    static AlarmManager myAlarmManager;
    static PendingIntent myPendingIntent;
    /**
     * onReceive treats this action as a manual refresh; EXTRA_REFRESH_WIDGET_ID can narrow it to
     * one widget.
     */
    public static String WIDGET_UPDATE = "com.calvarix.android.CalvaRixWidgetProvider.WIDGET_UPDATE";
    public static String EXTRA_REFRESH_WIDGET_ID = "EXTRA_REFRESH_WIDGET_ID";
    public static String PREFERENCES = "calvarix_widget";

    @Override
    public void onDisabled(Context context) {
        Log.d("CalvaRix", "Disabling widget!");
        if (myAlarmManager != null && myPendingIntent != null) {
            myAlarmManager.cancel(myPendingIntent);
        }
        super.onDisabled(context);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes each deleted widget's entry, keyed as "calvarix_widget" plus the widget id.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
        SharedPreferences.Editor editor = preferences.edit();
        for (int id : appWidgetIds) {
            Log.d("CalvaRix", "Deleting widget " + id);
            editor.remove(PREFERENCES + id);
        }
        editor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * The pending intent is built once per process and reused, so later calls replace the same
     * alarm instead of adding a second one. The interval comes from the string preference
     * "widget_update_interval" in minutes, default "60", giving 60 * 60 * 1000 = 3,600,000 ms. A
     * non-numeric value makes parseInt throw out of this method. The first run is about 2 seconds
     * from now on the elapsed-time clock, which does not wake the device.
     */
    public static void createAlarm(Context context) {

        Log.d("CalvaRix", "Creating widget update alarm.");

        if (myPendingIntent == null) {

            Intent myIntent = new Intent(context, WidgetForecastUpdateReceiver.class);
            myIntent.setAction("com.calvarix.android.UPDATE_WIDGET");

            myPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);

        }

        myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String updateIntervalPreference = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("widget_update_interval", "60");

        int actual = Integer.parseInt(updateIntervalPreference);


        Log.d("CalvaRix", "Actual Widget Update Interval: " + actual);
        myAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + (2000), actual*60*1000, myPendingIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // To prevent any ANR timeouts,
        // we perform the update in a service
        Intent intent = new Intent(context, WidgetForecastUpdateService.class);
        intent.putExtra(WidgetForecastUpdateService.EXTRA_WIDGET_IDS, appWidgetIds);
        Log.d("CalvaRix", "Updating widgets!");
        try {
            // An empty id array skips the service entirely.
            if(appWidgetIds.length > 0){
                WidgetForecastUpdateService.enqueueWork(context, intent);

            }
        } catch (SecurityException | IllegalStateException  e) {
            // Starting the work may be refused; it is only logged.
            Log.d("WAService", "Service start not allowed right now");
            Log.w("WAService", e.getMessage());
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CalvaRix", "WidgetProvider received: " + intent.getAction());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                CalvaRixForecastWidgetProvider.class.getName());

        // A nonzero EXTRA_REFRESH_WIDGET_ID refreshes just that widget. A missing or zero value
        // refreshes every widget registered for CalvaRixForecastWidgetProvider.
        if (WIDGET_UPDATE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int[] appWidgetIds =
                    extras != null && (extras.getInt(EXTRA_REFRESH_WIDGET_ID) != 0) ?
                            new int[]{extras.getInt(EXTRA_REFRESH_WIDGET_ID)}
                            : appWidgetManager.getAppWidgetIds(thisWidget);
            // Calls onUpdate directly with the chosen ids, bypassing AppWidgetProvider's own
            // dispatch.
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        } else if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Log.d("CalvaRix", "Starting the widget update alarm!");
            createAlarm(context);
        } else {
            // AppWidgetProvider dispatches the standard widget broadcasts to onUpdate, onDeleted,
            // onDisabled and the rest.
            super.onReceive(context, intent);
        }
    }

}
