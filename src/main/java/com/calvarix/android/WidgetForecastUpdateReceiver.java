/*
 * On any broadcast, collects every widget id registered for CalvaRixForecastWidgetProvider and
 * hands them to WidgetForecastUpdateService through enqueueWork. When no widgets exist, nothing is
 * enqueued and only the empty id list is logged.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class WidgetForecastUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName comp = new ComponentName(context.getPackageName(), CalvaRixForecastWidgetProvider.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);

		if(appWidgetIds.length > 0){

			// Build the intent to call the service
			Intent serviceIntent = new Intent(context, WidgetForecastUpdateService.class);
			// The service reads the ids under the "widget_ids" key, so both sides must use the
			// same name.
			serviceIntent.putExtra("widget_ids", appWidgetIds);

			// Update the widgets via the service
			WidgetForecastUpdateService.enqueueWork(context, serviceIntent);

		}

        Log.d("Forecast Widget", "IDs: " + Arrays.toString(appWidgetIds));


	}

}
