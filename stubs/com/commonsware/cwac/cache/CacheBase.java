// Stands in for CommonsWare's CWAC-Cache CacheBase (not served by any registry).
// Plain stand-in: only the DiskCachePolicy type RequestManager names (whether a cached file is to be ejected).
package com.commonsware.cwac.cache;

import java.io.File;

public abstract class CacheBase {

    public interface DiskCachePolicy {
        boolean eject(File cachedFile);
    }
}
