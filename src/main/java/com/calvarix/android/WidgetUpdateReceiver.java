package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * On any broadcast, queues WidgetUpdateService with every placed CalvaRixWidgetProvider widget.
 * Nothing is queued when none are placed, but the ID list is still logged.
 */
public class WidgetUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context.getPackageName(), CalvaRixWidgetProvider.class.getName());
        int[] widgetIds = manager.getAppWidgetIds(widgetComponent);

        if ( widgetIds.length > 0 ) {
            Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
            serviceIntent.putExtra("widget_ids", widgetIds);
            WidgetUpdateService.enqueueWork(context, serviceIntent);
        }
        Log.d("Widget", "IDs: " + Arrays.toString(widgetIds));
    }

}
