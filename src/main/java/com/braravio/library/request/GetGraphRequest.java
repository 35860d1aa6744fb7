package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class will construct and execute an asynchronous HTTP GET request to retrieve a graph for a spot.
 */
public class GetGraphRequest extends AsyncTask<String, Void, String> {

    protected Context context;
    private Handler handler;

    private List<String> resultObject = new ArrayList<String>();

    private String token = "";
    private int statusCode = 0;
    private String apiKey = "";
    private String fileName = null;
    /**
     * Sent with every request; these are not taken from args.
     */
    private String format = "raw";
    private String axesLabelFontSize = "14";
    private String hideWatermark = "true";

    public GetGraphRequest(Context _ctx, Handler _handler) {
        context = _ctx;
        handler = _handler;
    }

    @Override
    protected String doInBackground(String... args) {
        // args needs 14 entries: [0] key, [1] token, and [2] to [13] mapped in order to the
        // parameters below.
        apiKey = args[0];
        token = args[1];
        URL url = null;
        String savedName = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("spot_id",args[2]);
        params.put("scale",args[3]);
        params.put("units_wind",args[4]);
        params.put("graph_height",args[5]);
        params.put("graph_width",args[6]);
        params.put("image_format",args[7]);
        params.put("type",args[8]);
        params.put("hide_arrows",args[9]);
        params.put("color_axes",args[10]);
        params.put("color_plot_bg",args[11]);
        params.put("time_start_offset_hours",args[12]);
        params.put("time_end_offset_hours",args[13]);
        params.put("format", format);
        params.put("hide_watermark", hideWatermark);
        params.put("font_size", axesLabelFontSize);

        StringBuilder reqUrl = new StringBuilder(
                UrlBuilderLib.getInstance().getUrl(context,
                        "/wxengine/rest/graph/getGraph",
                        apiKey,
                        token,
                        params));

        try {
            url = new URL(reqUrl.toString());
            // The file name is the decimal hash of the URL, so the same parameters always map to
            // the same cache file. The hash may be negative, for example "-123".
            savedName = String.valueOf(url.hashCode());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("CalvaRix", reqUrl.toString().split("\\?", 2)[0]);

        fileName = DownloadFromUrl(url, context.getCacheDir(), savedName);

        resultObject.clear();
        resultObject.add("GetGraphRequest");
        resultObject.add(fileName);

        // This message is sent from the background thread with what left at 0 and carries a list
        // of the class name and the path. The handler therefore gets two messages per request.
        Message myMessage = new Message();
        myMessage.obj = resultObject;
        handler.sendMessage(myMessage);

        return null;
    }

    @Override
    protected void onPreExecute() { }

    @Override
    protected void onPostExecute(String result) {

        // The second message carries the bare path String, not a list. statusCode is never set in
        // this class, so what is always 0.
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = fileName;

        handler.sendMessage(msg);
    }

    /**
     * Helper function to download an image and return the filename where it is stored.
     * @param url - URL of the image to download.
     * @param location - Destination where this image will be stored.
     * @param savedFilename - Filename of the image being saved.
     * @return - Full path of the downloaded image.
     */
    public static String DownloadFromUrl(URL url, File location, String savedFilename) {

        try {
            // The path is returned only after the file has been written. Any IOException returns
            // null instead.
            String path = (location + File.separator + savedFilename);
            File file = new File(path);
            Log.d("ImageManager", "download begining");
            Log.d("ImageManager", "download url:" + url.getPath());
            Log.d("ImageManager", "downloaded file name:" + path);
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

            return path;
        } catch (IOException e) {
            Log.d("ImageManager", "Error: " + e);
            return null;
        }
    }
}
