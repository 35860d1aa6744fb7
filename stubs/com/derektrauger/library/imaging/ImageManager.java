// Stands in for derektrauger's imaging library ImageManager (not served by any registry).
// Working replacement: a memory cache (LruCache, 1/8 of the heap) over a DiskLruImageCache, and
// loadImage(url), which downloads into the disk cache (key = url) on a background thread and tells
// the callback set at the time of the call, on the main thread.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageManager {

    public interface ImageManagerCallback {
        /** The image is ready; the view it was loaded into, or null when loadImage had none. */
        void onImageLoaded(ImageView view);

        /** The image for this url is now in the disk cache. */
        void onImageDownloaded(String url);

        /** The image could not be fetched or decoded. */
        void onNullBitmap();
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageManager");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final DiskLruImageCache diskCache;
    private final LruCache<String, Bitmap> memoryCache;
    private volatile ImageManagerCallback callback;

    public ImageManager(DiskLruImageCache diskCache, Context context) {
        this.diskCache = diskCache;
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void setCallback(ImageManagerCallback callback) {
        this.callback = callback;
    }

    /** Keeps the bitmap in memory and, if the key is not there yet, on disk. */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        memoryCache.put(key, bitmap);
        if (diskCache != null && !diskCache.containsKey(key)) {
            diskCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    /** A fresh decode of the disk copy, so the caller may recycle it. */
    public Bitmap getBitmapFromDiskCache(String key) {
        return diskCache == null ? null : diskCache.getBitmap(key);
    }

    /** Drops the key from the memory cache. */
    public void clearCache(String key) {
        if (key != null) memoryCache.remove(key);
    }

    public void loadImage(final String url) {
        final ImageManagerCallback cb = callback;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = url != null && diskCache != null && (diskCache.containsKey(url) || download(url));
                if (cb == null) return;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            cb.onImageDownloaded(url);
                            cb.onImageLoaded(null);
                        } else {
                            cb.onNullBitmap();
                        }
                    }
                });
            }
        });
    }

    private boolean download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            Bitmap bitmap;
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) return false;
            diskCache.put(url, bitmap);
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            Log.w("ImageManager", "download failed: " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
