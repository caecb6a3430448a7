/*
 * Shows the common-questions web page in a plain WebView and swaps between loading, content and
 * error views while it loads. onCreate inflates the layout, initView finds the views, and
 * initWebView enables JavaScript, installs the bridge and clients, and loads the URL built from
 * getPageUrl, getParamsMap and putParams. The WebViewClient callbacks drive showPageStart,
 * showPageFinished and showPageError, and the shared pageError flag decides which one wins. The
 * flag is set when a load error arrives and cleared only by the retry button before it reloads.
 * Page scripts can open an image preview through showCarouselModal.
 */
package com.valbelia.fundo.btnotification.newui2.hotissue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.CarouselEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.ProtectionImagePreviewActivity;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.GsonUtils;
import com.valbelia.utils.SystemUtil;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Description: 常见问题网页 (WebView), 加载失败时显示错误界面
 */
public class HotIssueActivity2 extends BaseActivity {

    private static final String PAGE_URL = "https://api.hotissue.example/uniapi/hotIssue/issueList?";
    /**
     * Test endpoint. getPageUrl chooses it instead of PAGE_URL when the test preference reads "1".
     */
    private static final String PAGE_URL_TEST = "https://api-test.hotissue.example/uniapi/hotIssue/issueList?";

    private static final String TAG = HotIssueActivity2.class.getSimpleName();

    ImageView ivLeft;
    TextView tvTitle;
    TextView tvRight;
    View titleDivider;
    Button btnRetry;

    ProgressBar pbLoading;
    WebView hotProblemWebView;
    LinearLayout llError;
    /**
     * Set on a load error and cleared only by the retry button. While it is set, onPageFinished
     * skips showing the content and showPageStart keeps the error panel visible.
     */
    boolean pageError;
    /**
     * A view laid over the web view. It is VISIBLE while loading or on error and INVISIBLE once
     * the page has finished.
     */
    View coverView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_hot_issue2);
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
        coverView = findViewById(R.id.cover_view);
        llError = findViewById(R.id.ll_error);
        btnRetry = findViewById(R.id.btn_retry);

        initWebView();
    }


    private void initWebView() {
        //webview添加JS注入接口
        hotProblemWebView.getSettings().setJavaScriptEnabled(true);
        hotProblemWebView.addJavascriptInterface(new JS_Web_Obj(), "android_run");
        //webview设置WebViewClient
        hotProblemWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView, and returning true tells the
                // WebView that the app handled the URL itself.
                Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: " + url);
                view.loadUrl(url);
                return true;
            }

            //老版本
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older overload is where the error UI is applied: showPageError runs first,
                // then pageError blocks the delayed finished state.
                Log.d(TAG, "WebViewClient.onReceivedError: " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);

                //网络错误导致的页面加载失败
                showPageError();
                pageError = true;
                //清空网页内容
                String errorHtml = "";
                // A javascript: URL assigns errorHtml to document.body.innerHTML, overwriting
                // whatever the failed load had rendered.
                view.loadUrl("javascript:document.body.innerHTML=\"" +
                        errorHtml + "\"");
            }

            //新版本才走
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(TAG, "WebViewClient.onReceivedError: WebResourceError");
                // The super call only forwards main-frame errors to the older overload above.
                // Errors from sub-resources therefore leave the page UI unchanged.
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "WebViewClient.onPageStarted: " + url);
                super.onPageStarted(view, url, favicon);
                // Each page start shows the progress bar and cover and hides the title.
                showPageStart();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "WebViewClient.onPageFinished: " + url);
                // After an error, finishing is ignored so the error screen stays. Otherwise the
                // finished state is applied 100 ms later through the web view's message queue.
                if (!pageError) {
                    hotProblemWebView.postDelayed(() -> showPageFinished(), 100);
                }
            }
        });
        hotProblemWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "onReceivedTitle = " + title);

                if (!TextUtils.isEmpty(title) && !title.startsWith("https")) {
                    "about:blank".equals(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d(TAG, "onProgressChanged: progress=" + newProgress);
                pbLoading.setProgress(newProgress);
                // The progress bar stays visible for any value below 100 and is hidden only at
                // 100.
                pbLoading.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);

            }
        });

        hotProblemWebView.loadUrl(putParams(getPageUrl(), getParamsMap()));
    }

    private String getPageUrl() {
        // Reads the test flag from shared preferences. Any value other than "1", including null,
        // selects the production PAGE_URL.
        Object is_test = SharedPreUtil.readPre(BTNotificationApplication.getInstance(),
                "name_test", "key_is_test");
        return "1".equals(is_test) ? PAGE_URL_TEST : PAGE_URL;
    }

    /**
     * 页面加载失败
     */
    private void showPageError() {
        pbLoading.setVisibility(View.GONE);
        // The cover hides the web view's content and the error panel appears. The progress bar is
        // hidden here even if onProgressChanged still reports loading.
        coverView.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);
        llError.setVisibility(View.VISIBLE);
    }

    /**
     * 页面开始加载时
     */
    private void showPageStart() {
        pbLoading.setVisibility(android.view.View.VISIBLE);
        coverView.setVisibility(android.view.View.VISIBLE);
        tvTitle.setVisibility(android.view.View.INVISIBLE);
        // The panel keeps showing only while pageError is still true, because in this class only
        // the retry button clears it.
        if (pageError) {
            llError.setVisibility(View.VISIBLE);
        } else {
            llError.setVisibility(View.GONE);
        }
    }

    /**
     * 页面加载完成时
     */
    private void showPageFinished() {
        pbLoading.setVisibility(android.view.View.GONE);
        // Hiding the cover reveals the loaded page underneath it.
        coverView.setVisibility(android.view.View.INVISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        llError.setVisibility(View.GONE);
    }

    private Map<String, String> getParamsMap() {//获取请求参数
        Map<String, String> map = new HashMap<>();
        map.put("packageName", getPackageName());
        map.put("appVersion", SystemUtil.getVersionName(this));
        map.put("platform", "Android");
        return map;
    }

    private String urlEncode(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String putParams(String url, Map<String, String> map) {//拼接参数
        if (url == null) {
            return "";
        }
        // Same concatenation as in HotIssueActivity: key=value& for each entry, with the final
        // character trimmed. An empty map would therefore strip the "?".
        StringBuilder stringBuilder = new StringBuilder(url);
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append(urlEncode(entry.getValue()));
            stringBuilder.append("&");
        }
        stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        String result = stringBuilder.toString();
        Log.d(TAG, "putParams: result = " + result);
        return BaseUrlSetting.url(result);
    }

    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
        //webview的监听
        hotProblemWebView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_MENU) {//监听刷新的事件;
                Log.d(TAG, "onKey: onRefreshing");
                hotProblemWebView.reload();
                return true;
            }
            return false;
        });
        btnRetry.setOnClickListener(clickListener);
    }

    private class JS_Web_Obj {

        //展示图片预览界面
        @JavascriptInterface
        public void showCarouselModal(String msg) {
            // Called by page scripts through the bridge. It opens the preview only if the JSON
            // parses into a non-null CarouselEntity.
            Log.d(TAG, "showCarouselModal: msg=" + msg);
            CarouselEntity carouselEntity = GsonUtils.parseJson(msg, CarouselEntity.class);
            if (null != carouselEntity) {
                // The event is posted sticky before the activity starts, so the preview screen can
                // still receive it after it subscribes.
                EventBus.getDefault().postSticky(new MessageEvent.ProtectionCarouselEvent(carouselEntity));
                Intent intent = new Intent(HotIssueActivity2.this, ProtectionImagePreviewActivity.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "showCarouselModal: empty data");
            }
        }

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            switch (view.getId()) {
                case R.id.iv_left:
                    // The back icon routes through onBackPressed, so it steps back in the web
                    // history before it closes the screen.
                    onBackPressed();
                    break;
                case R.id.btn_retry:
                    // The flag is cleared before reload, so the next onPageFinished can show the
                    // content again.
                    pageError = false;
                    hotProblemWebView.reload();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        hotProblemWebView.onResume();
    }

    @Override
    protected void onPause() {
        hotProblemWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check and the reset keep a second call from touching a destroyed WebView.
        super.onDestroy();
        if (null != hotProblemWebView) {
            hotProblemWebView.destroy();
            hotProblemWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first. The activity closes only when there is
        // nothing left to go back to.
        if (hotProblemWebView.canGoBack()) {
            hotProblemWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }

}
