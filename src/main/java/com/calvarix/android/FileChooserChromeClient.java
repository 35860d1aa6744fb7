/*
 * Passes a WebView's file-chooser requests on to a listener set from outside; when no listener is
 * set, the request is declined.
 */
package com.calvarix.android;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserChromeClient extends WebChromeClient {
    private FileChooserListener listener;

    public void setFileChooserListener(FileChooserListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (listener != null) {
            listener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        // Returning true tells the WebView that the listener now owns filePathCallback and must
        // eventually call it. Returning false makes the WebView treat the chooser as not shown.
        return listener != null;
    }

    public interface FileChooserListener {
        void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams);
    }
}
