/*
 * Handles broadcasts from legacy cloud-to-device messaging: registration results and incoming push
 * messages. A successful registration stores the ID in the private c2dmPref preferences and sends
 * it to the server through RequestManager, while errors and unregistration are only logged. An
 * incoming message becomes a system notification that opens SpotDetailActivity for the station it
 * names. Its sound is chosen from the push_sound_on and push_sound_name preferences. From Android
 * 8 the sound comes instead from the notification channel that soundChannel picks or creates.
 */
package com.calvarix.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.request.RequestManager;

public class C2DMReceiver extends BroadcastReceiver {

    private static String KEY = "c2dmPref";
    private static String REGISTRATION_KEY = "registrationKey";

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // The intent must carry an action, because equals is called on it; actions other than
        // these two are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);

        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {

        String registrationKey = intent.getStringExtra("registration_id");

        // An error extra takes precedence over the other extras. Each known error code is only
        // logged, and nothing is stored or sent.
        if (intent.getStringExtra("error") != null) {

            Log.d("c2dm", "registration failed");

            String error = intent.getStringExtra("error");

            //The device can't process your request
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {

                Log.d("c2dm", "SERVICE_NOT_AVAILABLE");

            } else if ("ACCOUNT_MISSING".equals(error)) {
                //You don't have a Google account on your device.
                //You need at least one Google account set up on the device in order to use C2DM

                Log.d("c2dm", "ACCOUNT_MISSING");

            } else if ("AUTHENTICATION_FAILED".equals(error)) {
                // The user has changed or removed their password
                // on their Google account

                Log.d("c2dm", "AUTHENTICATION_FAILED");

            } else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
                // The user has too many applications
                // registered to use c2dm notifications

                Log.d("c2dm", "TOO_MANY_REGISTRATIONS");

            } else if ("INVALID_SENDER".equals(error)) {
                //The sender account is not recognized

                Log.d("c2dm", "INVALID_SENDER");

            } else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
                //An incorrect application ID. The application name is missing or inappropriate

                Log.d("c2dm", "PHONE_REGISTRATION_ERROR");
            }

        } else if (intent.getStringExtra("unregistered") != null) {

            Log.d("c2dm", "unregistered");

        } else if (registrationKey != null) {

            Log.d("c2dm", "registered");

            // commit writes synchronously, so the key is saved before the server request below
            // starts.
            SharedPreferences appSettings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putString(REGISTRATION_KEY, registrationKey);
            editor.commit();

            //SEND REQUEST TO SERVER
            RequestManager.getInstance(context).registerDevice(registrationKey);
        }
    }

    private void handleMessage(Context context, Intent intent) {

        Log.d("c2dm", "c2dm received!");

        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {

                //Expected extras: message, station_id, station_name

                String message = extras.getString("message");
                String stationId = extras.getString("station_id");
                String stationName = extras.getString("station_name");

                Log.d("c2dm", "received message: " + message);
                Log.d("c2dm", "received message: " + stationId);
                Log.d("c2dm", "received message: " + stationName);

                long when = System.currentTimeMillis();


                Intent notificationIntent = new Intent(context, SpotDetailActivity.class);
                // A missing or non-numeric station_id throws here. The catch below logs it, so no
                // notification is shown.
                int id = Integer.parseInt(stationId);
                notificationIntent.putExtra("NOTIFICATION_SPOT_ID", id);

                // The station ID is also the request code, so each station gets its own pending
                // intent instead of sharing one.
                PendingIntent contentIntent;
                // From Android 12 a PendingIntent must state whether it is mutable, so
                // FLAG_IMMUTABLE is used there. Earlier versions use FLAG_UPDATE_CURRENT, so an
                // existing pending intent with the same station ID takes the new extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                Notification.Builder builder = new Notification.Builder(context)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.icon)
                        .setWhen(when)
                        .setContentText(message)
                        .setContentTitle(stationName);

                // Android 8 and later need a channel before a notification can be shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(soundChannel(context));
                }

                Notification notification = builder.build();

                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // Sound is set only when push_sound_on isn't "0". The system defaults for sound,
                // vibration and lights are used when no sound is chosen or when neither audio-read
                // permission is granted. Otherwise the chosen sound URI plays.
                if (!PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_on", "1").equalsIgnoreCase("0")) {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_name", "").equalsIgnoreCase("")
                            || (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        notification.defaults |= Notification.DEFAULT_ALL;
                    } else {
                        Uri sound = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_name", ""));
                        Log.d("c2dm", "sound: " + sound.toString());
                        notification.sound = sound;
                    }
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed ID of 0 makes each new message replace the notification already shown,
                // instead of adding another.
                notificationManager.notify(0, notification);

            } catch (Exception e) {
                // Any failure while building or posting is logged and the message is dropped.
                Log.e("c2dm", "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * From Android 8 (O) the channel's sound plays and the notification's own sound and defaults
     * are ignored, so the sound setting picks the channel: a silent one when push_sound_on is "0",
     * one per chosen sound, else the default channel with the system's sound.
     */
    private static String soundChannel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean off = prefs.getString("push_sound_on", "1").equalsIgnoreCase("0");
        String sound = prefs.getString("push_sound_name", "");
        if (!off && (sound.equalsIgnoreCase("")
                || (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
            return Constants.CLOUD_CHANNEL_ID;
        }
        // Each chosen sound gets its own channel, whose ID ends in the hash of the sound string,
        // because a channel's sound can't be changed once the channel exists. Picking a new sound
        // therefore yields a new ID, and a negative hash gives a suffix such as ".-42". With sound
        // off, the ID ends in ".silent".
        String id = Constants.CLOUD_CHANNEL_ID + (off ? ".silent" : "." + sound.hashCode());
        NotificationChannel channel = new NotificationChannel(id, context.getString(R.string.notification_category), NotificationManager.IMPORTANCE_DEFAULT);
        // A silent channel gets a null sound and null attributes; otherwise the chosen URI plays
        // with the default audio attributes.
        channel.setSound(off ? null : Uri.parse(sound), off ? null : Notification.AUDIO_ATTRIBUTES_DEFAULT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return id;
    }
}
