// Stands in for derektrauger's imaging library DiskLruImageCache (not served by any registry).
// Working replacement: bitmaps stored as PNG files in the app's cache dir ("images"), one file per key,
// least recently used files removed once the folder passes MAX_BYTES.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class DiskLruImageCache {

    private static final long MAX_BYTES = 20L * 1024 * 1024;
    private final File dir;

    public DiskLruImageCache(Context context) {
        dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
    }

    // Keys are file names or URLs; the file is named by the key's MD5.
    private File fileFor(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            name.append(Integer.toHexString(key.hashCode()));
        }
        return new File(dir, name.append(".png").toString());
    }

    public synchronized boolean containsKey(String key) {
        return key != null && fileFor(key).isFile();
    }

    public synchronized Bitmap getBitmap(String key) {
        if (key == null) return null;
        File file = fileFor(key);
        if (!file.isFile()) return null;
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        File file = fileFor(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(tmp)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.w("DiskLruImageCache", "write failed: " + e);
            tmp.delete();
            return;
        }
        tmp.renameTo(file);
        trim();
    }

    public synchronized void clearCache() {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            f.delete();
        }
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > MAX_BYTES; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
