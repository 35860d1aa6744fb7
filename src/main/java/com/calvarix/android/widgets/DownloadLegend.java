package com.calvarix.android.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a map legend image on its own thread and saves it where UniversalMapFragment looks for
 * it: external files dir + "/Wind Alert/legend/<legend>/<orientation>/<speed unit>/<temp unit>.png",
 * with the units from the same preferences. Then it sends the handler a message whose data holds
 * "message" = true if the file was saved. After cancel() no message is sent.
 */
public class DownloadLegend extends Thread {

    private final Context context;
    private final String legendFileName;
    private final String orientation;
    private final String url;
    private final Handler handler;
    private volatile boolean cancelled = false;

    public DownloadLegend(Context context, String legendFileName, String orientation, String url, Handler handler) {
        this.context = context.getApplicationContext();
        this.legendFileName = legendFileName;
        this.orientation = orientation;
        this.url = url;
        this.handler = handler;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String unitSpeed = prefs.getString("wind_speed_unit", "kph");
        String unitTemp = prefs.getString("temperature_unit", "C");
        File file = new File(context.getExternalFilesDir(null) + "/Wind Alert/" + "legend" + "/" + legendFileName + "/"
                + orientation + "/" + unitSpeed.toLowerCase() + "/" + unitTemp.toLowerCase() + ".png");
        // Written to a temporary file first, so a half-downloaded image is never read as the legend.
        File partial = new File(file.getPath() + ".part");
        boolean saved = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (!cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                saved = !cancelled && partial.renameTo(file);
            } else {
                Log.w("DownloadLegend", "Legend request failed: " + connection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e("DownloadLegend", "Legend download failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            partial.delete();
        }

        if (!cancelled) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putBoolean("message", saved);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
