// Stands in for derektrauger's library XYZUrlTileProvider (not served by any registry).
// Working replacement: a maps UrlTileProvider filling {z}, {x} and {y} in the URL template.
package com.derektrauger.library;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class XYZUrlTileProvider extends UrlTileProvider {

    private final String urlTemplate;

    public XYZUrlTileProvider(int width, int height, String urlTemplate) {
        super(width, height);
        this.urlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            return new URL(urlTemplate.replace("{z}", String.valueOf(zoom))
                    .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
