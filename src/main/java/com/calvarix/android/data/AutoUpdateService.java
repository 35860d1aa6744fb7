package com.calvarix.android.data;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Tells a screen when to refresh. The screen puts a Messenger in the start intent; every
 * "auto_refresh" minutes (the Auto Refresh setting, default 15, "0" = never) an empty message is
 * sent to it. Each start replaces the Messenger and restarts the wait; stopService ends it.
 */
public class AutoUpdateService extends Service {

    public static final String EXTRA_MESSENGER = "com.calvarix.android.autoupdateservice.EXTRA_MESSENGER";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Messenger messenger;
    private long intervalMillis;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                messenger.send(Message.obtain());
                handler.postDelayed(this, intervalMillis);
            } catch (RemoteException e) {
                // The screen is gone.
                Log.w("AutoUpdateService", "Refresh receiver gone, stopping");
                stopSelf();
            }
        }
    };

    protected String getMessengerExtra() {
        return EXTRA_MESSENGER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(refreshRunnable);
        messenger = intent != null ? (Messenger) intent.getParcelableExtra(getMessengerExtra()) : null;
        String minutes = PreferenceManager.getDefaultSharedPreferences(this).getString("auto_refresh", "15");
        intervalMillis = Integer.parseInt(minutes) * 60000L;
        if (messenger == null || intervalMillis <= 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        handler.postDelayed(refreshRunnable, intervalMillis);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
