/*
 * Shows a web page inside the app, loading the URL passed in its arguments. It wires back,
 * forward, refresh and "open external" buttons, and copies each page title into the shared action
 * bar. In classifieds mode, file inputs on the page are served by an image picker, after
 * READ_EXTERNAL_STORAGE is granted. The WebView's pending file callback is kept in
 * imageFilePathCallback through the permission request and the picker. It is answered with the
 * picked Uri, or with null on denial or cancel, and then cleared.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calvarix.android.BrowserAdapter;
import com.calvarix.android.FileChooserChromeClient;
import com.calvarix.android.R;
import com.calvarix.android.data.BrowserData;

import java.util.List;

public class WebViewFragment extends BaseFragment {

    /**
     * Argument key for the mode int; when absent, onCreateView falls back to 0 (normal mode).
     */
    private static final String MODE = "mode";

    /**
     * Request codes that tell the permission result apart from the image-pick result.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 11;

    private static final int REQUEST_IMAGE = 10;

    /**
     * Argument key for the page URL, written by both instance factories and read in onCreateView.
     */
    private static final String URL_KEY = "url_key";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView) view.findViewById(R.id.webView);
        mBtnPrev = (ImageButton) view.findViewById(R.id.btnPrev);
        mBtnNext = (ImageButton) view.findViewById(R.id.btnNext);
        mBtnRefresh = (ImageButton) view.findViewById(R.id.btnRefresh);
        mBtnExternal = (ImageButton) view.findViewById(R.id.btnExternal);

        hideProgressBar();

        // Reconfigures the action bar shared with other screens: hide their controls and show only
        // a back button and a title, which stays blank until ChromeClient.onReceivedTitle fills
        // it.
        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);

        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText("");
        actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        // Leaves the fragment through the activity's back handling; stepping back through WebView
        // history is mBtnPrev's job.
        actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Only MODE_CLASSIFIEDS (1) installs a file chooser listener; in any other mode the
        // ChromeClient has none.
        final int MODE_NORMAL = 0;
        mode = getArguments().getInt(MODE, MODE_NORMAL);
        ChromeClient client = new ChromeClient();
        if (mode == MODE_CLASSIFIEDS) {
            client.setFileChooserListener(new FileChooserChromeClient.FileChooserListener() {
                @Override
                public void onShowFileChooser(WebView webView,
                                              ValueCallback<Uri[]> filePathCallback,
                                              WebChromeClient.FileChooserParams fileChooserParams) {
                    // If an earlier chooser request is still pending, answer it with null before
                    // replacing it, so the earlier WebView file request is not left open.
                    if (imageFilePathCallback != null) {
                        imageFilePathCallback.onReceiveValue(null);
                    }

                    imageFilePathCallback = filePathCallback;

                    // Without the permission the picker is deferred: onRequestPermissionsResult
                    // opens it on grant, or answers null on denial.
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Request missing storage permission.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_EXTERNAL_STORAGE_PERMISSION);
                    } else {
                        openFileChooser();
                    }
                }
            });
        }
        // The clients are installed before loadUrl, so the first page's title and finish events
        // reach them.
        mWebView.setWebChromeClient(client);
        mWebView.setWebViewClient(new WebViewListener());
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setGeolocationEnabled(true);

        if (getArguments() != null) {
            // Sets mUrl again from the arguments, so the value also holds when the fragment is
            // recreated from its argument Bundle.
            mUrl = getArguments().getString(URL_KEY);
            mWebView.loadUrl(mUrl);
        }

        // Prev and next move only when history allows it; onPageFinished also updates their
        // enabled state and icons.
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });
        mBtnExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOpenExternalMenu();
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_PERMISSION:
                // An empty grantResults array, as from an interrupted request, matches neither
                // branch and leaves the callback pending.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFileChooser();
                } else if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    if (imageFilePathCallback != null) {
                        imageFilePathCallback.onReceiveValue(null);
                        imageFilePathCallback = null;
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Normal-mode factory: no MODE key is stored, so onCreateView reads 0. mUrl is set directly so
     * getUrl works before the view exists.
     */
    public static WebViewFragment instance(String url) {
        WebViewFragment wvf = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        wvf.setArguments(bundle);

        wvf.mUrl = url;
        return wvf;
    }

    /**
     * Returns the URL the fragment was opened with; in-page navigation never updates mUrl.
     */
    public String getUrl() {
        return mUrl;
    }

    public static final int MODE_CLASSIFIEDS = 1;
    /**
     * Factory that also stores the mode, e.g. MODE_CLASSIFIEDS to enable image upload.
     */
    public static WebViewFragment instance(String url, int mode) {
        WebViewFragment wvf = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        bundle.putInt(MODE, mode);
        wvf.setArguments(bundle);

        wvf.mUrl = url;
        return wvf;
    }

    private WebView         mWebView;
    private ImageButton     mBtnPrev;
    private ImageButton     mBtnNext;
    private ImageButton     mBtnRefresh;
    private ImageButton     mBtnExternal;

    /**
     * Created on the first dialog and reused afterwards; it is cleared before each refill.
     */
    private BrowserAdapter  mAdapter;

    private String          mUrl;
    /**
     * Non-null only between onShowFileChooser and the point where the result, a denial or a cancel
     * answers it.
     */
    private ValueCallback<Uri[]> imageFilePathCallback;
    int mode;

    /**
     * Queries the PackageManager for activities that can ACTION_VIEW mUrl and lists each with its
     * label and icon, followed by a cancel row. Tapping an app relaunches the URL restricted to
     * that package. For example, with two matching apps there are three rows, and index 2 is
     * cancel.
     */
    private void showOpenExternalMenu() {
        PackageManager pm = getActivity().getPackageManager();
        if (pm == null) {
            return;
        }

        if (mAdapter == null) {
            mAdapter = new BrowserAdapter(getActivity());
        } else {
            mAdapter.clear();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : result) {
            mAdapter.add(new BrowserData(
                    info.loadLabel(pm).toString(),
                    info.loadIcon(pm),
                    info
            ));
        }
        // The cancel row has no icon and no ResolveInfo; the click handler recognizes it by its
        // name.
        mAdapter.add(new BrowserData(getString(R.string.cancel), null, null));

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.open_external))
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dis, int idx) {
                        BrowserData bd = mAdapter.getItem(idx);
                        // Checked before getInfo, because the cancel row's info is null.
                        if (getString(R.string.cancel).equals(bd.getName())) {
                            return;
                        }

                        ResolveInfo info = bd.getInfo();
                        if (info.activityInfo == null) {
                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.cant_open_url),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                        // Restricting the intent to the chosen package sends the URL straight to
                        // that app, not to the system chooser.
                        i.setPackage(info.activityInfo.packageName);
                        WebViewFragment.this.startActivity(i);
                    }
                })
                .setCancelable(true)
                .create();
        dlg.show();
    }

    /**
     * Starts an image picker for any image type with request code REQUEST_IMAGE; onActivityResult
     * handles that code.
     */
    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        getActivity().startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK passes a one-element array holding the picked Uri. RESULT_CANCELED passes
        // null, so the WebView knows the chooser was dismissed.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();

                if (this.imageFilePathCallback != null) {
                    this.imageFilePathCallback.onReceiveValue(new Uri[]{uri});
                    this.imageFilePathCallback = null;
                }
            }
        } else if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_CANCELED) {
            if (this.imageFilePathCallback != null) {
                this.imageFilePathCallback.onReceiveValue(null);
                this.imageFilePathCallback = null;
            }
        }
    }

    /**
     * Returning false from shouldOverrideUrlLoading keeps every link loading inside this WebView.
     */
    private class WebViewListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Page callbacks can arrive after the fragment is detached, when getResources would
            // throw; the isAdded check skips the button update then.
            if (isAdded()) {
                // Each button is enabled and drawn with the white arrow when its direction is
                // possible, and otherwise disabled and drawn with the plain arrow.
                mBtnPrev.setEnabled(view.canGoBack());
                mBtnNext.setEnabled(view.canGoForward());

                if (!mWebView.canGoBack()) {
                    mBtnPrev.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
                }

                if (mWebView.canGoBack()) {
                    mBtnPrev.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_white));
                }

                if (!mWebView.canGoForward()) {
                    mBtnNext.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                }

                if (mWebView.canGoForward()) {
                    mBtnNext.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_white));
                }

                super.onPageFinished(view, url);
            }
        }
    }

    /**
     * Adds title mirroring to the file-chooser support from FileChooserChromeClient; the same
     * isAdded guard keeps late title events off a detached fragment.
     */
    private class ChromeClient extends FileChooserChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (isAdded()) {
                actionBarHolder.title.setText(title);
            }
        }
    }
}
