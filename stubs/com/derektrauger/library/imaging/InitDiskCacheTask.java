// Stands in for derektrauger's imaging library InitDiskCacheTask (not served by any registry).
// Working replacement: opens a DiskLruImageCache off the main thread; callers override onPostExecute.
package com.derektrauger.library.imaging;

import android.content.Context;
import android.os.AsyncTask;

public class InitDiskCacheTask extends AsyncTask<Context, Void, DiskLruImageCache> {

    private final Context context;

    public InitDiskCacheTask(Context context) {
        this.context = context;
    }

    @Override
    protected DiskLruImageCache doInBackground(Context... params) {
        Context c = params.length > 0 && params[0] != null ? params[0] : context;
        return new DiskLruImageCache(c);
    }
}
