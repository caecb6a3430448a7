/*
 * Shows a web page of common questions in an AdvancedWebView and keeps the progress bar, error
 * panel and title in step with how the page is loading. onCreate inflates the layout, initView
 * finds the views, and initWebView then configures the web view, registers this activity as its
 * listener and loads the URL that getParamsMap and putParams build. The listener callbacks
 * onPageStarted, onPageFinished and onPageError switch the screen between its loading, content and
 * error states. The retry button or the menu key reloads the page. Page scripts can call
 * showCarouselModal through the "android_run" bridge to open an image preview screen.
 */
package com.valbelia.fundo.btnotification.newui2.hotissue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.CarouselEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.ProtectionImagePreviewActivity;
import com.valbelia.fundo.view.AdvancedWebView;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.GsonUtils;
import com.valbelia.utils.SystemUtil;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Description:常见问题、精选问题 (展示webview)
 */

public class HotIssueActivity extends BaseActivity implements AdvancedWebView.Listener {

    private static final String TAG = HotIssueActivity.class.getSimpleName();

    ImageView ivLeft;
    TextView tvTitle;
    TextView tvRight;
    View titleDivider;
    Button btnRetry;

    ProgressBar pbLoading;
    AdvancedWebView hotProblemWebView;
    LinearLayout llError;

    /**
     * The address already ends with "?", so putParams can append the key=value pairs straight
     * after it.
     */
    private static final String PAGE_URL = "https://api.hotissue.example/uniapi/hotIssue/issueList?";

    /**
     * setContentView must run before initView because findViewById needs the inflated layout.
     * initEvent runs after initView because it attaches listeners to the fields that initView
     * fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_hot_issue);
        initView();
        initEvent();
    }

    private void initView() {
        //title
        tvRight = (TextView) findViewById(R.id.tv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        titleDivider = findViewById(R.id.title_divider);
        ivLeft.setVisibility(View.VISIBLE);

        pbLoading = findViewById(R.id.pb_loading);
        hotProblemWebView = findViewById(R.id.web_view);
        llError = findViewById(R.id.ll_error);
        btnRetry = findViewById(R.id.btn_retry);

        // Runs last because the web view callbacks it installs touch pbLoading, llError and
        // tvTitle, which must already be found.
        initWebView();
    }


    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
        //webview的监听
        hotProblemWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The menu key reloads the page and returns true to consume the event. Every other
                // key returns false, so the web view's default key handling still applies.
                if (keyCode == KeyEvent.KEYCODE_MENU) {//监听刷新的事件;
                    Log.d(TAG, "onKey: onRefreshing");
                    hotProblemWebView.reload();
                    return true;
                }
                return false;
            }
        });

        btnRetry.setOnClickListener(clickListener);
    }

    private void initWebView() {
        WebSettings ws = hotProblemWebView.getSettings();
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stops pages loaded from file URLs from reading other files or other origins. These
            // setters exist only from Jelly Bean on, hence the version check.
            ws.setAllowFileAccessFromFileURLs(false);
            ws.setAllowUniversalAccessFromFileURLs(false);
        }
        // Makes this activity receive the onPageStarted, onPageFinished, onPageError and download
        // callbacks below.
        hotProblemWebView.setListener(this, this);
        hotProblemWebView.setGeolocationEnabled(false);
        hotProblemWebView.setMixedContentAllowed(false);
        hotProblemWebView.setCookiesEnabled(true);
        hotProblemWebView.setThirdPartyCookiesEnabled(true);

        //webview添加JS注入接口
        hotProblemWebView.addJavascriptInterface(new JS_Web_Obj(), "android_run");
        //webview设置WebViewClient
        hotProblemWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Glide.with(HotIssueActivity.this).load(url);
            }
        });
        hotProblemWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "onReceivedTitle = " + title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d(TAG, "onProgressChanged: progress=" + newProgress);
                // The bar follows the load percentage and is hidden only at exactly 100. Any lower
                // value keeps it visible.
                pbLoading.setProgress(newProgress);
                pbLoading.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });

        hotProblemWebView.addHttpHeader("X-Requested-With", "");
        // Builds the request URL from PAGE_URL plus the encoded parameters, then starts the first
        // load.
        hotProblemWebView.loadUrl(putParams(PAGE_URL, getParamsMap()));
    }

    /**
     * Three query parameters: the app package name, its version name and the fixed platform
     * "Android". HashMap gives no fixed order for them in the URL.
     */
    private Map<String, String> getParamsMap() {//获取请求参数
        Map<String, String> map = new HashMap<>();
        map.put("packageName", getPackageName());
        map.put("appVersion", SystemUtil.getVersionName(this));
        map.put("platform", "Android");
        return map;
    }

    /**
     * Appends key=value& for each entry and then trims the last character. For example,
     * platform=Android alone yields PAGE_URL + "platform=Android". A null url returns "" before
     * any building happens.
     */
    private String putParams(String url, Map<String, String> map) {//拼接参数
        if (url == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(url);
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            stringBuffer.append(entry.getKey());
            stringBuffer.append("=");
            stringBuffer.append(urlEncode(entry.getValue()));
            stringBuffer.append("&");
        }
        // Removes the trailing "&". With an empty map it would remove the "?" of the base URL
        // instead.
        stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
        String result = stringBuffer.toString();
        Log.d(TAG, "putParams: result = " + result);
        return BaseUrlSetting.url(result);
    }

    /**
     * Form-encodes a value in UTF-8, so a space becomes "+" and "/" becomes "%2F". Every Java
     * platform must support UTF-8, so the "" fallback is not reached in practice.
     */
    private String urlEncode(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    protected void onResume() {
        super.onResume();
        hotProblemWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause and resumed after
        // super.onResume, so it runs only while the activity is in the foreground.
        hotProblemWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hotProblemWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Passed on so the web view can receive results of activities it started, such as a file
        // chooser.
        hotProblemWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the web view's onBackPressed returns true. A false result
        // keeps this screen open.
        if (!hotProblemWebView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shared by the back icon and the retry button. Clicks that ButtonUtils reports as fast
     * repeats are dropped. The back icon follows the same rule as the system back key but closes
     * with finish().
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            switch (view.getId()) {
                case R.id.iv_left:
                    if (!hotProblemWebView.onBackPressed()) {
                        return;
                    }
                    HotIssueActivity.this.finish();
                    break;
                case R.id.btn_retry:
                    hotProblemWebView.reload();
                    break;
            }
        }
    };

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted url=" + url);
        // The web view is made INVISIBLE rather than GONE, so it keeps its layout space while
        // loading. Any previous error panel is hidden.
        pbLoading.setVisibility(View.VISIBLE);
        llError.setVisibility(View.GONE);
        hotProblemWebView.setVisibility(View.INVISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        Log.d(TAG, "onPageFinished url=" + url);
        // Shows the content and title and clears the error panel, whether or not an error was
        // shown earlier.
        pbLoading.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
        hotProblemWebView.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
    }

    /**
     * 页面加载失败
     *
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onPageError(errorCode = " + errorCode + ", " +
                " description = " + description + ", " +
                " failingUrl = " + failingUrl + ")");
        // The error panel stays until a reload fires onPageStarted, which hides it again.
        pbLoading.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        hotProblemWebView.setVisibility(View.INVISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // Download requests are only logged. No download is started.
        Log.d(TAG, "onDownloadRequested(url = " + url + ", " +
                " suggestedFilename = " + suggestedFilename + ", " +
                " mimeType = " + mimeType + ", " +
                " contentLength = " + contentLength + ", " +
                " contentDisposition = " + contentDisposition + ",  userAgent = " + userAgent + ")"); // Nothing to do for now
    }

    @Override
    public void onExternalPageRequest(String url) {
        // Nothing to do for now
        Log.d(TAG, "onExternalPageRequest(url = " + url + ")");
    }

    /**
     * Bridge object that page scripts reach as "android_run". Its annotated methods are the only
     * ones exposed to JavaScript.
     */
    private class JS_Web_Obj {

        //展示图片预览界面
        @JavascriptInterface
        public void showCarouselModal(String msg) {
            Log.d(TAG, "showCarouselModal: msg=" + msg);
            // The JSON from the page is parsed into a CarouselEntity. A null parse result only
            // logs and opens nothing.
            CarouselEntity carouselEntity = GsonUtils.parseJson(msg, CarouselEntity.class);
            if (null != carouselEntity) {
                // The sticky post happens before startActivity, so the event waits for the preview
                // activity to subscribe after it starts.
                EventBus.getDefault().postSticky(new MessageEvent.ProtectionCarouselEvent(carouselEntity));
                Intent intent = new Intent(HotIssueActivity.this, ProtectionImagePreviewActivity.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "showCarouselModal: empty data");
            }
        }

    }
}
