/*
 * Shows a web page for the one-key protection settings in a WebView and lets that page drive
 * native actions through a JavaScript bridge. onCreate reads the setup flag and the device-bound
 * state, then builds the page URL with query parameters and loads it. WebViewClient and
 * WebChromeClient callbacks switch the view between loading, error and finished states, using the
 * pageError and pageFinished flags. JS_Web_Obj handles page requests: it opens the vendor picker
 * and image preview by posting sticky EventBus events, opens system settings, and shows the finish
 * or skip dialogs. Both dialogs store APP_KEEP_ALIVE_HAS_BEEN_SET and close the screen.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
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
import com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog.ProtectionVendorDialog;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog.ProtectionVendorEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.CarouselEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.ProtectionImagePreviewActivity;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.GsonUtils;
import com.valbelia.utils.SystemUtil;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 一键防护设置页面（HTML5页面）
 */
public class ProtectionSettingsWebActivity2 extends BaseActivity {
    private static final String TAG = ProtectionSettingsWebActivity2.class.getSimpleName();

    /**
     * Both base URLs end with '?', so putParams can append key=value pairs straight after them.
     * isPageHostUrl also treats the hosts of both URLs as in-app pages.
     */
    private static final String PAGE_URL = "https://api.appvendor.example/uniapi/appIntegrated/appProtection?";
    private static final String PAGE_URL_TEST = "https://api.appvendor-test.example/uniapi/appIntegrated/appProtection?";

    WebView protectionWebView;
    ProgressBar pbLoading;
    Button btnRetry;
    LinearLayout llError;
    ImageView ivLeft;
    TextView tvRight;
    TextView tvTitle;
    View titleDivider;
    View coverView;

    /**
     * True until APP_KEEP_ALIVE_HAS_BEEN_SET is stored as true, which happens only in the
     * right-button handlers of the two confirm dialogs. It is read once, in initData.
     */
    boolean firstEnter;
    /**
     * Captured once at creation, so a later bind or unbind is not seen until the activity is
     * created again.
     */
    boolean bounded;
    /**
     * Set by the legacy onReceivedError and cleared only by the retry button. While it is true,
     * onPageFinished leaves the error layout up and showPageStart keeps llError visible.
     */
    boolean pageError;
    /**
     * False from onPageStarted until onPageFinished. onBackPressed offers the skip dialog only
     * when it is true, and it becomes true even after a failed load.
     */
    boolean pageFinished;
    // 首次进入，点击面板供应商信息时，不添加历史记录
    // 点击面板供应商信息，加载的新页面添加到了历史记录中，点返回键回退时，会先展示添加到历史记录的页面
    // 如果前面的页面加载成功，则先加载前面页面的历史记录(前面的页面不再重新加载)
    boolean isSelectVendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_protection_settings_web2);

        initData();
        initView();
        initEvent();
    }

    private void initData() {
        firstEnter = !(boolean) SharedPreUtil.getParam(this, "USER", "APP_KEEP_ALIVE_HAS_BEEN_SET", false);
        bounded = isBounded();
    }

    private void initView() {
        tvRight = (TextView) findViewById(R.id.tv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        titleDivider = findViewById(R.id.title_divider);
        ivLeft.setVisibility(View.VISIBLE);

        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        protectionWebView = (WebView) findViewById(R.id.web_view);
        coverView = findViewById(R.id.cover_view);

        llError = (LinearLayout) findViewById(R.id.ll_error);
        btnRetry = (Button) findViewById(R.id.btn_retry);

        initWebView();
    }

    private void initWebView() {
        // 启用javascript
        protectionWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes JS_Web_Obj to page scripts as the global object android_run. Only its
        // @JavascriptInterface methods can be called from JavaScript.
        protectionWebView.addJavascriptInterface(new JS_Web_Obj(), "android_run");
        protectionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: " + url);
                // 返回true,使页面处理;(防止刷新时加载其它浏览器)
                if (isPageHostUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: no activity for " + url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "WebViewClient.onReceivedError: " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                showPageError();
                pageError = true;
                // 加载空白页面
                String errorHtml = "";
                view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml + "\"");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(TAG, "WebViewClient.onReceivedError: WebResourceError");
                // The default super implementation forwards main-frame errors to the legacy
                // overload, which is why this override does no error handling of its own.
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "WebViewClient.onPageStarted: " + url);
                showPageStart();
                pageFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "WebViewClient.onPageFinished: " + url);

                if (!pageError) {
                    protectionWebView.postDelayed(() -> {
                        showPageFinished();
                        if (isSelectVendor) {
                            // 选择其它手机品牌后，页面加载完成，清除点击面板供应商信息时的历史记录
                            isSelectVendor = false;
                            protectionWebView.clearHistory();
                        }
                    }, 100);
                }
                pageFinished = true;
            }
        });
        protectionWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "onReceivedTitle = " + title);
                if (!TextUtils.isEmpty(title) && !title.startsWith("https") && !"about:blank".equals(title)) {
                    tvTitle.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d(TAG, "onProgressChanged: progress=" + newProgress);
                pbLoading.setProgress(newProgress);
                pbLoading.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });

        // The firstEnter parameter is true only if setup was never completed and a device is
        // bound. The manufacturer comes from Build.MANUFACTURER unless the user later picks a
        // vendor in the dialog.
        protectionWebView.loadUrl(putParams(getPageUrl(), getParamsMap(firstEnter && bounded, Build.MANUFACTURER)));
    }

    private String getPageUrl() {
        // Uses the test URL only when the stored key_is_test value is exactly "1". Any other
        // value, including none, selects the production URL.
        return "1".equals(SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test")) ? PAGE_URL_TEST : PAGE_URL;
    }

    /**
     * Accepts only https URLs whose host equals, ignoring case, the host of either base URL. For
     * example, an http URL on the same host, a relative URL or a null URL all return false and are
     * sent to an external app.
     */
    private boolean isPageHostUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(PAGE_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(PAGE_URL_TEST).getHost());
    }

    /**
     * 页面加载错误
     */
    private void showPageError() {
        pbLoading.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);
        llError.setVisibility(View.VISIBLE);
    }

    /**
     * 页面开始加载
     */
    private void showPageStart() {
        pbLoading.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);
        if (pageError) {
            llError.setVisibility(View.VISIBLE);
        } else {
            llError.setVisibility(View.GONE);
        }

    }

    /**
     * 页面加载完成
     */
    private void showPageFinished() {
        pbLoading.setVisibility(View.GONE);
        coverView.setVisibility(View.INVISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        llError.setVisibility(View.GONE);
    }

    /**
     * A null manufacturer becomes an empty string, and every manufacturer is lowercased in the
     * default locale, so "ABC" is sent as "abc". The boolean is sent as the text "true" or
     * "false".
     */
    private Map<String, String> getParamsMap(boolean firstEnter, String manufacturer) {
        if (manufacturer == null) {
            manufacturer = "";
        }

        Map<String, String> params = new HashMap<>();
        params.put("firstEnter", firstEnter + "");
        params.put("manufacturer", manufacturer.toLowerCase());
        params.put("packageName", getPackageName());
        params.put("appVersion", SystemUtil.getVersionName(this));
        params.put("platform", "Android");

        return params;
    }

    /**
     * Returns an empty string if UTF-8 encoding throws, so that parameter is sent with an empty
     * value.
     */
    private String urlEncode(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Appends each entry as key=encodedValue& after the base URL and then deletes the last
     * character. Because the map always holds five entries, that character is the trailing '&'.
     * For example, "...?" becomes "...?platform=Android&firstEnter=true&..." with the final '&'
     * removed. HashMap iteration order is unspecified, so the parameter order can vary.
     */
    private String putParams(String url, Map<String, String> params) {
        if (url == null)
            return "";
        StringBuilder builder = new StringBuilder(url);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append("=").append(urlEncode(entry.getValue())).append("&");
        }

        // 删除最后一个&
        builder.delete(builder.length() - 1, builder.length());

        String result = builder.toString();
        Log.d(TAG, "putParams: result = " + result);
        return BaseUrlSetting.url(result);
    }

    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
        // The menu key reloads the current page and is consumed; all other keys go on to the
        // default handling.
        protectionWebView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                Log.d(TAG, "onKey: onRefreshing");
                protectionWebView.reload();
                return true;
            }
            return false;
        });
        btnRetry.setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the WebView's pause and resume in step with the activity, so page processing stops
        // while the screen is in the background.
        protectionWebView.onResume();
    }

    @Override
    protected void onPause() {
        protectionWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The reference is set to null after destroy, so any later use of protectionWebView would
        // throw a NullPointerException.
        super.onDestroy();
        if (protectionWebView != null) {
            protectionWebView.destroy();
            protectionWebView = null;
        }
    }

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (protectionWebView.canGoBack()) {
            protectionWebView.goBack();
        } else if (pageFinished && firstEnter && bounded) {
            showSkipConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isBounded() {
        // A null connectivity result counts as not bound.
        MessageEvent.DeviceConnectivity connectivity = MainService.getDeviceConnectivity(this);
        return connectivity != null && connectivity.bounded;
    }

    private void showVendorDialog() {
        // Reads its vendor list from the sticky ProtectionVendorEvent that
        // showManufacturerSwitcher posts just before this call. Picking a non-null entry sets
        // isSelectVendor and reloads the page, sending entity.value in place of
        // Build.MANUFACTURER.
        ProtectionVendorDialog dialog = new ProtectionVendorDialog();
        dialog.setItemClickListener((adapter, view, position, entity) -> {
            if (entity != null) {
                isSelectVendor = true;
                protectionWebView.loadUrl(putParams(getPageUrl(), getParamsMap(firstEnter && bounded, entity.value)));
            }
        });
        dialog.show(getSupportFragmentManager(), "vendor dialog");
    }

    private void callJs(String methodName) {
        // Calls a global page function with no arguments and ignores its return value.
        protectionWebView.evaluateJavascript("javascript:" + methodName + "()", value -> {
        });
    }

    /**
     * 显示跳过设置确认弹窗
     */
    private void showSkipConfirmDialog() {
        // Pressing the right button stores the setup flag and finishes the activity, so later
        // visits start with firstEnter false. The left handler adds nothing of its own.
        MyDialogUI2 dialog = new MyDialogUI2(this);
        dialog.setShowBottom(false);
        dialog.show();
        dialog.setMessage(getString(R.string.protection_skip_tips));
        dialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        dialog.getTvMessage().setTextSize(16);
        dialog.getTvLeft().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.getTvRight().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
            }

            @Override
            public void rightClick(View view) {
                SharedPreUtil.setParam(ProtectionSettingsWebActivity2.this, "USER", "APP_KEEP_ALIVE_HAS_BEEN_SET", true);
                finish();
            }
        });
    }

    /**
     * 显示设置完成确认弹窗
     */
    private void showCompleteConfirmDialog() {
        // Same flow as the skip dialog with a different message: the right button stores the setup
        // flag and closes the screen.
        MyDialogUI2 dialog = new MyDialogUI2(this);
        dialog.setShowBottom(false);
        dialog.show();
        dialog.setMessage(getString(R.string.protection_complete_tips));
        dialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        dialog.getTvMessage().setTextSize(16);
        dialog.getTvLeft().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.getTvRight().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
            }

            @Override
            public void rightClick(View view) {
                SharedPreUtil.setParam(ProtectionSettingsWebActivity2.this, "USER", "APP_KEEP_ALIVE_HAS_BEEN_SET", true);
                finish();
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ButtonUtils.isFastDoubleClick drops rapid repeat taps, so Back or Retry cannot fire
            // twice in a row.
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.iv_left) {
                onBackPressed();
            } else if (id == R.id.btn_retry) {
                // pageError must be cleared before the reload. Otherwise onPageFinished would skip
                // showPageFinished and the error layout would stay. A new failure sets the flag
                // again.
                pageError = false;
                protectionWebView.reload();
            }
        }
    };

    /**
     * JavaScript与Android交互
     */
    private class JS_Web_Obj {
        /**
         * 通知页面是否加载成功
         *
         * @param success html页面是否成功
         */
        @JavascriptInterface
        public void onPageFinished(boolean success) {
            runOnUiThread(() -> {
            });
        }

        /**
         * 显示面板供应商信息
         *
         * @param data 面板数据
         */
        @JavascriptInterface
        public void showManufacturerSwitcher(String data) {
            Log.d(TAG, "showManufacturerSwitcher: msg=" + data);
            // Null or empty JSON only logs a message. A non-empty list is posted as a sticky
            // event, so the dialog can still receive it after it subscribes later.
            List<ProtectionVendorEntity> list = GsonUtils.parseJsonArray(data, ProtectionVendorEntity.class);
            if (list != null && list.size() > 0) {
                EventBus.getDefault().postSticky(new MessageEvent.ProtectionVendorEvent(list));
                showVendorDialog();
            } else {
                Log.d(TAG, "showManufacturerSwitcher: empty data");
            }
        }

        /**
         * 显示系统设置截图
         *
         * @param data 系统设置截图URL等数据
         */
        @JavascriptInterface
        public void showCarouselModal(String data) {
            Log.d(TAG, "showCarouselModal: msg=" + data);

            // The carousel data is posted as a sticky event before the preview activity starts, so
            // a subscriber that registers afterwards still receives it.
            CarouselEntity entity = GsonUtils.parseJson(data, CarouselEntity.class);
            if (entity != null) {
                EventBus.getDefault().postSticky(new MessageEvent.ProtectionCarouselEvent(entity));
                Intent intent = new Intent(ProtectionSettingsWebActivity2.this, ProtectionImagePreviewActivity.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "showCarouselModal: empty data");
            }
        }

        /**
         * 前往设置
         *
         * @param data 参数
         */
        @JavascriptInterface
        public void gotoSetting(String data) {
            Log.d(TAG, "gotoSetting: msg = " + data);

            // Passes the page's manufacturer and setting name to ProtectionSettingUtils.jump.
            // Unparseable data only logs a message.
            SettingEntity entity = GsonUtils.parseJson(data, SettingEntity.class);
            if (entity != null) {
                ProtectionSettingUtils.jump(ProtectionSettingsWebActivity2.this, entity.manufacturer, entity.name);
            } else {
                Log.d(TAG, "gotoSetting: empty data");
            }
        }

        /**
         * 完成设置
         */
        @JavascriptInterface
        public void finishSetting() {
            // Bridge methods run on a WebView background thread, so the dialog is created through
            // runOnUiThread.
            runOnUiThread(() -> showCompleteConfirmDialog());
        }

        /**
         * 跳过设置
         */
        @JavascriptInterface
        public void skipSetting() {
            runOnUiThread(() -> showSkipConfirmDialog());
        }
    }
}
