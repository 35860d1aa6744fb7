/*
 * Supplies Google Maps tiles by downloading one image per tile coordinate from a URL template
 * chosen by mode, then decoding and re-encoding it as a PNG. getTile builds the URL, downloadTile
 * fetches it through HttpURLConnection, and readFromStream collects the body. The optional
 * listener hears onStarted before each download and onFinished after it. Subclasses supply the
 * radar key and the dates that fill the templates, and setMode and setTileDate change what later
 * getTile calls fetch.
 */
package com.calvarix.android.radar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.calvarix.android.interfaces.ILoadTile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public abstract class CustomTileProvider implements TileProvider {

    /**
     * Selects the URL template: 5, 6 and 7 each have one, and any other value leaves the URL empty
     * so no tile is produced.
     */
    private int mode;
    private ILoadTile listener;
    private View mapView;
    private CameraPosition currentPosition;
    /**
     * Used only to build mode 5's URL.
     */
    public Date tileDate;
    private int counter = 0;

    public abstract String getRadarApiKey();
    public abstract String getSSTDate();
    public abstract Date getDate();

    public CustomTileProvider(int mode, Date tileDate) {

        this.mode = mode;
        this.tileDate = tileDate;
    }

    public void setListener(ILoadTile listener) {
        this.listener = listener;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] data = null;
        String baseUrl = "";
        switch(mode) {
            case 5:
                // Appends two zero digits to the formatted radar time before it goes into the
                // path.
                String mrmsUrlDate = Utils.getRadarUrlTimeString(tileDate) + "00";
                baseUrl = String.format("https://mosaic-tiles.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s", mrmsUrlDate, zoom, x, y, getRadarApiKey());
                data = downloadTile(baseUrl);
                break;
            case 6:
                // Mode 6 takes its date from getDate rather than from tileDate.
                baseUrl = String.format("https://radar-tiles.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_WF_API_KEY&product=&width=256&height=256&date=%s", x, y, zoom, Utils.getFormattedRadarTimeString(getDate()));
                data = downloadTile(baseUrl);
                break;
            case 7:
                baseUrl = String.format("https://radar-tiles.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256", x, y, zoom, getSSTDate());
                data = downloadTile(baseUrl);
                break;
            default:
                // An empty URL makes the URL constructor throw MalformedURLException, so
                // downloadTile returns null and getTile returns no tile.
                data = downloadTile(baseUrl);
                break;
        }
        if(data != null) {
            counter++;
            // The tile is declared 256 by 256 pixels, the width and height that modes 6 and 7
            // request.
            return new Tile(256, 256, data);
        } else
            return null;
    }

    private byte[] downloadTile(String tileUrl) {
        // onStarted fires before the URL is parsed, and the early returns below still report
        // onFinished.
        if(listener != null) {
            listener.onStarted();
        }

        URL mapUrl;
        try {
            mapUrl = new URL(tileUrl);
        } catch (MalformedURLException e) {
            if(listener != null) {
                listener.onFinished();
            }
            return null;
        }

        InputStream is;
        try {
            HttpURLConnection hc = (HttpURLConnection) mapUrl.openConnection();

            // Sends an empty Accept-Encoding header in place of the connection's default one.
            hc.setRequestProperty("Accept-Encoding", "");
            hc.setDoOutput(false);
            is = new BufferedInputStream(hc.getInputStream());
        }
        catch (IOException e) {
            if(listener != null) {
                listener.onFinished();
            }
            return null;
        }
        byte[] data = readFromStream(is);
        // If the bytes do not decode as an image, these raw downloaded bytes are returned
        // unchanged.
        byte[] tileData = data;

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onFinished();
            }

        }

        if(data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes with ARGB_8888 so the copy below keeps an alpha channel.
            Bitmap tile = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if(tile != null) {
                // createBitmap returns a new mutable bitmap, so the decoded tile can be drawn into
                // it and then recycled.
                Bitmap mutableBitmap = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas tileCanvas = new Canvas(mutableBitmap);
                Paint paint = new Paint();

                if(mode == 6) {
                    // In mode 6 the tile is redrawn at alpha 128 of 255, about half opacity; other
                    // modes copy the pixels unchanged.
                    paint.setAlpha(128);
                }
                tileCanvas.drawBitmap(tile, 0, 0, paint);
                if (mutableBitmap != tile) {
                    tile.recycle();
                }

                // convert map to an array to send back
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the re-encoded tile keeps the drawn pixels, including any
                // reduced alpha.
                mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // Both bitmaps are recycled here, so only the byte array outlives this method.
                mutableBitmap.recycle();
                tileData = bos.toByteArray();
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if(listener != null) {
                        listener.onFinished();
                    }
                }
            }
        }

        // Reached on every path that opened a stream, including reads that return null and bytes
        // that fail to decode.
        if(listener != null) {
            listener.onFinished();
        }

        return tileData;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks; returns null if a read fails and an empty
     * array for an empty body.
     */
    private byte[] readFromStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;

        try {
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            byte[] data = baos.toByteArray();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public void setMode(int mode) { this.mode = mode; }

    public void setTileDate(Date tileDate) { this.tileDate = tileDate; }
}
