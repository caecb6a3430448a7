/*
 * The constructor installs one WebViewClient and one WebChromeClient of its own through the super
 * setters. The overridden public setters only store a screen's clients, and the installed clients
 * forward each call to them. setListener supplies both the listener and the activity that the file
 * chooser needs; that activity must pass its results to onActivityResult to complete a pick.
 * loadUrl adds the stored headers, onBackPressed walks the history, and onDestroy detaches and
 * destroys the view, after which it must not be used.
 */
package com.valbelia.fundo.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The WebView of the help and protection-settings pages. It reports the page's start, finish and
 * load error to a {@link Listener}, while the WebViewClient and WebChromeClient a screen sets still
 * get their own calls; it sends the added HTTP headers with every loadUrl, answers the page's file
 * chooser through the activity's result, and goes back through its history before the screen may
 * close (onBackPressed returns true only when there is no earlier page).
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
                                 String contentDisposition, String userAgent);

        /** A link this view cannot show itself (not http or https), such as tel: or mailto:. */
        void onExternalPageRequest(String url);
    }

    /**
     * Request code of the chooser started in onShowFileChooser; onActivityResult acts only on
     * results carrying it.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 0x5146;

    /**
     * Sent with every loadUrl(String); while the map is empty, pages load plainly.
     */
    private final Map<String, String> mHttpHeaders = new HashMap<>();
    private Activity mActivity;
    private Listener mListener;
    private WebViewClient mCustomWebViewClient;
    private WebChromeClient mCustomWebChromeClient;
    /**
     * The page's pending chooser callback: set while a pick is open and cleared once it is
     * answered.
     */
    private ValueCallback<Uri[]> mFileUploadCallback;
    /** Set by a load error of the current page, so its finish is not reported as a loaded page. */
    private boolean mPageError;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pages call the app through their JavaScript interfaces and keep state in DOM storage.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Calls super so that these clients are the ones WebView invokes; the overridden setters
        // below would only store them.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared at each start so that an error of an earlier page does not hide this
                // page's finish.
                mPageError = false;
                if (mListener != null) mListener.onPageStarted(url, favicon);
                if (mCustomWebViewClient != null) mCustomWebViewClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a load error the listener hears onPageError instead of onPageFinished,
                // while the screen's client still gets every finish.
                if (mListener != null && !mPageError) mListener.onPageFinished(url);
                if (mCustomWebViewClient != null) mCustomWebViewClient.onPageFinished(view, url);
            }

            /** Reached for errors of the main page only (the newer overload calls it for those). */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mPageError = true;
                if (mListener != null) mListener.onPageError(errorCode, description, failingUrl);
                if (mCustomWebViewClient != null) mCustomWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLUtil.isNetworkUrl is true only for http and https. Anything else goes to the
                // listener, and returning true keeps WebView from loading it, even when no
                // listener is set.
                if (!URLUtil.isNetworkUrl(url)) {
                    if (mListener != null) mListener.onExternalPageRequest(url);
                    return true;
                }
                // For web links the screen's client decides; without one, false lets WebView load
                // the link itself.
                return mCustomWebViewClient != null && mCustomWebViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (mCustomWebViewClient != null) mCustomWebViewClient.onLoadResource(view, url);
            }
        });

        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mCustomWebChromeClient != null) mCustomWebChromeClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mCustomWebChromeClient != null) mCustomWebChromeClient.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A screen's client that handles the chooser takes precedence, and the built-in
                // picker is not started.
                if (mCustomWebChromeClient != null
                        && mCustomWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                    return true;
                }
                // Without an activity no picker can be started; returning false tells WebView the
                // request was not handled.
                if (mActivity == null) return false;
                // A pending earlier callback is first answered with null, which cancels that pick
                // so the page does not keep waiting on it.
                if (mFileUploadCallback != null) mFileUploadCallback.onReceiveValue(null);
                mFileUploadCallback = filePathCallback;
                try {
                    // The intent is built from the page's accept types and options; its result
                    // comes back through the activity to onActivityResult.
                    mActivity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_PICKER);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no app able to pick files, the callback is dropped rather than
                    // answered, since returning false means WebView does not expect an answer.
                    mFileUploadCallback = null;
                    return false;
                }
            }
        });

        // guessFileName derives a name from the Content-Disposition header, the URL and the MIME
        // type; with no listener set, the download is ignored.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (mListener != null) {
                mListener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent);
            }
        });
    }

    /** The activity starts the file chooser and hands its result to onActivityResult. */
    public void setListener(Activity activity, Listener listener) {
        // Both stay until replaced; the activity is used only for the file chooser.
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        mCustomWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mCustomWebChromeClient = client;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        // MIXED_CONTENT_ALWAYS_ALLOW lets an https page load http resources; the other mode blocks
        // them.
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is a process-wide singleton, so this switches cookies for every WebView of
        // the app, not only this one.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        // Unlike the first-party switch, this setting applies to this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    public void addHttpHeader(String name, String value) {
        // A header of the same name is replaced; the headers stay for all later loads.
        mHttpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        // Only this overload adds the headers; a call to loadUrl with its own header map goes
        // straight to WebView.
        if (mHttpHeaders.isEmpty()) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, mHttpHeaders);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER && mFileUploadCallback != null) {
            // parseResult turns the result into the chosen Uris, or null when the pick was
            // cancelled. The callback is then cleared so it is answered only once.
            mFileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mFileUploadCallback = null;
        }
    }

    /** Goes back one page and returns false; returns true when there is no earlier page. */
    public boolean onBackPressed() {
        // Example: with page A and then B loaded, the first back returns to A and yields false;
        // the second finds no history and yields true, so the screen may close.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        // Removing the view from its parent before destroy keeps the layout from holding a
        // destroyed WebView.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        destroy();
    }
}
