/*
 * Hosts a web page that walks the user through keep-alive settings for the phone's manufacturer.
 * On creation it reads the stored "already set" flag and whether a wearable is bound, then builds
 * a query string from them and loads the page. The page calls back through the "android_run"
 * bridge to pick a manufacturer, show an image carousel, open a system settings screen, or finish
 * or skip. Finish and skip open a confirm dialog; its right button stores the flag and closes the
 * screen. The back key and the left title icon share one rule: when the web view cannot go back
 * and the page loaded in the first-enter, bound state, a skip prompt is shown instead of closing.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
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
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog.ProtectionVendorDialog;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog.ProtectionVendorEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.CarouselEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.ProtectionImagePreviewActivity;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.fundo.view.AdvancedWebView;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.GsonUtils;
import com.valbelia.utils.PtrCLog;
import com.valbelia.utils.SystemUtil;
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
 * Describe：新3方保活设置H5页
 */
public class ProtectionSettingsWebActivity extends BaseActivity implements AdvancedWebView.Listener {

    private static final String TAG = ProtectionSettingsWebActivity.class.getSimpleName();
    /**
     * The address ends in "?", so putParams can append key=value pairs directly after it.
     */
    private static final String PAGE_URL = "https://api.vendor.example/uniapi/appIntegrated/appProtection?";

    ProgressBar pbLoading;
    LinearLayout llError;
    Button btnRetry;
    AdvancedWebView protectionWebView;
    TextView tvTitle, tvRight;
    ImageView ivLeft;
    View titleDivider;
    /**
     * isSelectVendor is set when a manufacturer is picked and cleared on the next finished load.
     * pageFinished is true only between onPageFinished and the next onPageStarted.
     */
    boolean isSelectVendor, pageFinished;
    /**
     * Both are computed once in initData and not refreshed while the screen is open.
     */
    boolean firstEnter, bounded;


    /**是否已连接穿戴，未连接无需后续判断*/
    private boolean isBounded() {
        // A null connectivity result counts as not bound, the same as a non-bound result.
        MessageEvent.DeviceConnectivity connectivity =
                MainService.getDeviceConnectivity(this);
        return connectivity != null && connectivity.bounded;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_protection_settings_web);
        // initData has to run before initView, because initWebView loads the page using firstEnter
        // and bounded.
        initData();
        initView();
        initEvent();
    }

    private void initData() {
        //是否需要自动回到APP跳转设开始，是否需显示跳过按钮
        firstEnter = !(boolean)SharedPreUtil.getParam(this,"USER","APP_KEEP_ALIVE_HAS_BEEN_SET",false);
        bounded = isBounded();
    }

    private void initView() {
        tvRight = findViewById(R.id.tv_right);
        tvTitle = findViewById(R.id.tv_title);
        ivLeft = findViewById(R.id.iv_left);
        titleDivider = findViewById(R.id.title_divider);
        ivLeft.setVisibility(View.VISIBLE);
        pbLoading = findViewById(R.id.pb_loading);
        protectionWebView = findViewById(R.id.web_view);
        llError = findViewById(R.id.ll_error);
        btnRetry = findViewById(R.id.btn_retry);
        initWebView();
    }

    private void initWebView() {
        WebSettings webSettings = protectionWebView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // Registers this activity for the AdvancedWebView page-start, finish, error, download and
        // external-request callbacks declared below.
        protectionWebView.setListener(this, this);
        protectionWebView.setGeolocationEnabled(false);
        protectionWebView.setMixedContentAllowed(false);
        protectionWebView.setCookiesEnabled(true);
        protectionWebView.setThirdPartyCookiesEnabled(true);
        // Exposes JS_Web_Obj to page script under the name "android_run"; only its
        // @JavascriptInterface methods are callable from the page.
        protectionWebView.addJavascriptInterface(new JS_Web_Obj(), "android_run");
        protectionWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Glide.with(ProtectionSettingsWebActivity.this).load(url);
            }
        });
        protectionWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "onReceivedTitle = " + title);
                // Empty titles and titles beginning with "https" are skipped, so a raw address
                // reported as the title never replaces the header text.
                if (!TextUtils.isEmpty(title) && !title.startsWith("https"))
                    tvTitle.setText(title);


            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                Log.d(TAG, "onProgressChanged: progress=" + progress);
                pbLoading.setProgress(progress);
                // The bar is hidden only at exactly 100; any lower value shows it again, for
                // example when a reload starts.
                pbLoading.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        // The header is sent with every load, with an empty value.
        protectionWebView.addHttpHeader("X-Requested-With", "");
        // The "first enter" parameter is true only when a wearable is bound and the keep-alive
        // flag was never stored; the manufacturer comes from the device build.
        protectionWebView.loadUrl(putParams(PAGE_URL, getParamsMap(bounded && firstEnter, Build.MANUFACTURER)));

    }


    /**
     * @param isFirstEnter 是否需要自动回到APP跳转设开始，是否需显示跳过按钮
     * @param manufacturer 不区分大小写
     */
    private Map<String, String> getParamsMap(boolean isFirstEnter, String manufacturer) {
        // A null manufacturer becomes "" so the lowercase call below cannot fail. For example,
        // "ABC" is sent as "abc".
        if (manufacturer == null) manufacturer = "";
        Map<String, String> params = new HashMap<>();
        // Booleans are sent as the text "true" or "false".
        params.put("firstEnter", isFirstEnter + "");
        params.put("manufacturer", manufacturer.toLowerCase());
        params.put("packageName", getPackageName());
        params.put("appVersion", SystemUtil.getVersionName(this));
        params.put("platform", "Android");
        return params;
    }

    private String urlEncode(String value) {
        try {
            // Spaces become "+" and non-ASCII characters become %XX UTF-8 bytes. If the exception
            // is thrown, the value is sent as an empty string.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String putParams(String url, Map<String, String> paramsMap) {
        if (url == null) return "";
        // Each entry is appended as key=value& in HashMap iteration order, so the order of
        // parameters is not fixed.
        StringBuffer params = new StringBuffer(url);
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            params.append(entry.getKey()).append("=").append(urlEncode(entry.getValue())).append("&");
        }
        // Drops the last character. With entries the trailing "&" goes, e.g. "?a=1&b=2&" becomes
        // "?a=1&b=2". With an empty map it would remove the "?" of the base address.
        params.delete(params.length() - 1, params.length());
        String result = params.toString();
        Log.d(TAG, "putParams: result = " + result);
        // The assembled address is passed through BaseUrlSetting.url, and its return value, not
        // the raw string, is what gets loaded.
        return BaseUrlSetting.url(result);
    }

    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
        protectionWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // The menu key reloads the current page; it is consumed here and not passed on.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    Log.d(TAG, "onKey: onRefreshing");
                    protectionWebView.reload();
                    return true;
                }
                return false;
            }
        });
        btnRetry.setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view is resumed after the activity and paused before it, so it is only active
        // while the activity is in the foreground.
        protectionWebView.onResume();
    }

    @Override
    protected void onPause() {
        protectionWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own teardown.
        protectionWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards every result so that activities started by the web view deliver their results
        // back to it.
        protectionWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isSwipeBackOn() {
        //保活设置页禁用侧滑返回
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        PtrCLog.d("dispatchKeyEvent:" + getClass());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // When back is pressed, we try to let AdvancedWebView go back first. If there is no page history for webView, it calls the default implementation.
            boolean handled = protectionWebView.onBackPressed();
            if (handled) {
                // Outside the first-enter, bound state with a loaded page, the key goes to the
                // default handling, which leaves the screen.
                if (!(pageFinished && firstEnter && bounded)) {
                    return super.dispatchKeyEvent(event);
                }
                //回到页面跳转点，提示跳过确认框
                showSkipConfirmDialog();
            }
            // Consumes the press both when the web view went back and when the skip dialog was
            // shown.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // -- listeners

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        //如果需要结束逻辑的话在onPageFinished回调
        Log.d(TAG, "onPageStarted url=" + url);
        // The web view and title stay hidden until the load finishes. Clearing pageFinished stops
        // back presses during loading from opening the skip prompt.
        pbLoading.setVisibility(View.VISIBLE);
        protectionWebView.setVisibility(View.INVISIBLE);
        llError.setVisibility(View.GONE);
        tvTitle.setVisibility(View.INVISIBLE);
        pageFinished = false;

    }

    @Override
    public void onPageFinished(String url) {
        Log.d(TAG, "onPageFinished url=" + url);
        pbLoading.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
        protectionWebView.setVisibility(View.VISIBLE);
        // After a manufacturer is picked, history is cleared once the new page finishes. The new
        // page becomes the start point, so back does not return to the previous manufacturer's
        // page.
        if (isSelectVendor) {
            isSelectVendor = false;
            protectionWebView.clearHistory();
        }
        tvTitle.setVisibility(View.VISIBLE);
        pageFinished = true;

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onPageError(errorCode = " + errorCode +
                ",  description = " + description +
                ",  failingUrl = " + failingUrl + ")");
        // Shows the error layout in place of the page; its retry button reloads through
        // clickListener.
        pbLoading.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        protectionWebView.setVisibility(View.GONE);
        tvTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename,
                                    String mimeType, long contentLength, String contentDisposition,
                                    String userAgent) {
        Log.d(TAG, "onDownloadRequested(url = " + url +
                ",  suggestedFilename = " + suggestedFilename +
                ",  mimeType = " + mimeType +
                ",  contentLength = " + contentLength +
                ",  contentDisposition = " + contentDisposition +
                ",  userAgent = " + userAgent + ")");

    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.d(TAG, "onExternalPageRequest(url = " + url + ")");

    }

    /**
     * Its methods are called from page script, off the main thread, which is why finishSetting and
     * skipSetting move their dialogs onto the UI thread.
     */
    private class JS_Web_Obj {
        @JavascriptInterface
        public void showManufacturerSwitcher(String msg) {
            Log.d(TAG, "showManufacturerSwitcher: msg=" + msg);
            // msg is a JSON array of manufacturer entries. A null or empty parse result only logs
            // and opens no dialog.
            List<ProtectionVendorEntity> data = GsonUtils.parseJsonArray(msg, ProtectionVendorEntity.class);
            if (data != null && data.size() > 0) {
                //显示弹窗
                EventBus.getDefault().postSticky(new MessageEvent.ProtectionVendorEvent(data));
                showVendorDialog();
            } else
                Log.d(TAG, "showManufacturerSwitcher: empty data");
        }

        @JavascriptInterface
        public void showCarouselModal(String msg) {
            Log.d(TAG, "showCarouselModal: msg=" + msg);
            // The carousel data is posted sticky before the preview activity starts, so it is
            // already available when that screen subscribes.
            CarouselEntity data = GsonUtils.parseJson(msg, CarouselEntity.class);
            if (data != null) {
                //显示图片预览
                EventBus.getDefault().postSticky(new MessageEvent.ProtectionCarouselEvent(data));
                Intent intent = new Intent(ProtectionSettingsWebActivity.this, ProtectionImagePreviewActivity.class);
                startActivity(intent);
            } else
                Log.d(TAG, "showCarouselModal: empty data");
        }

        @JavascriptInterface
        public void gotoSetting(String msg) {
            Log.d(TAG, "gotoSetting: msg = " + msg);
            // msg is a JSON object. Its manufacturer and name fields choose which system settings
            // screen ProtectionSettingUtils.jump opens.
            SettingEntity entity = GsonUtils.parseJson(msg, SettingEntity.class);
            if (entity != null) {
                //跳转对应设置点
                ProtectionSettingUtils.jump(ProtectionSettingsWebActivity.this,entity.manufacturer,entity.name);
            } else
                Log.d(TAG, "gotoSetting: empty data");
        }

        @JavascriptInterface
        public void finishSetting() {
            runOnUiThread(() -> showCompleteConfirmDialog());
        }

        @JavascriptInterface
        public void skipSetting() {
            runOnUiThread(() -> showSkipConfirmDialog());
        }

    }

    private void showVendorDialog() {
        ProtectionVendorDialog dialog = new ProtectionVendorDialog();
        dialog.setItemClickListener(new ProtectionVendorDialog.DialogItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position, ProtectionVendorEntity item) {
                if (item != null) {
                    // Marks the coming load so that onPageFinished clears history once the new
                    // manufacturer's page is shown.
                    isSelectVendor = true;
                    // Rebuilds the page address with the chosen entry's value as the manufacturer,
                    // keeping the same first-enter value as the first load.
                    protectionWebView.loadUrl(putParams(PAGE_URL, getParamsMap(bounded && firstEnter, item.value)));
                }

            }
        });
        dialog.show(getSupportFragmentManager(), "vendor dialog");
    }

    private void callJs(String functionName) {
        // Below API 18 the call goes through a javascript: address; from API 18 on,
        // evaluateJavascript is used and the returned value is ignored.
        if (Build.VERSION.SDK_INT < 18) {
            protectionWebView.loadUrl("javascript:" + functionName + "()");
        } else {
            protectionWebView.evaluateJavascript("javascript:" + functionName + "()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //此处为 js 返回的结果

                        }
                    });
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Fast repeated taps are dropped before either button acts.
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            switch (view.getId()) {
                case R.id.btn_retry:
                    protectionWebView.reload();
                    break;
                case R.id.iv_left:
                    // Same rule as the back key: if the web view went back nothing else happens,
                    // otherwise the screen shows the skip prompt or finishes.
                    boolean handled = protectionWebView.onBackPressed();
                    if (handled) {
                        if (pageFinished && firstEnter && bounded) {
                            //回到页面跳转点，提示跳过确认框
                            showSkipConfirmDialog();
                        } else finish();
                    }
                    break;
            }
        }
    };

    private void showSkipConfirmDialog() {
        MyDialogUI2 dialog = new MyDialogUI2(ProtectionSettingsWebActivity.this);
        dialog.setShowBottom(false); //设置是否显示下方按钮
        dialog.show();
        dialog.setMessage(getString(R.string.protection_skip_tips));
        dialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        dialog.getTvMessage().setTextSize(16);
        dialog.getTvLeft().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.getTvRight().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void rightClick(View view) {
                //保活设置已完成
                SharedPreUtil.setParam(ProtectionSettingsWebActivity.this, "USER", "APP_KEEP_ALIVE_HAS_BEEN_SET", true);
                finish();
            }
            @Override
            public void leftClick(View view) {  }
        });
    }
    /**
     * Same layout and actions as the skip dialog; only the message text differs.
     */
    private void showCompleteConfirmDialog() {
        MyDialogUI2 dialog = new MyDialogUI2(ProtectionSettingsWebActivity.this);
        dialog.setShowBottom(false); //设置是否显示下方按钮
        dialog.show();
        dialog.setMessage(getString(R.string.protection_complete_tips));
        dialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        dialog.getTvMessage().setTextSize(16);
        dialog.getTvLeft().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.getTvRight().setTextColor(getResources().getColor(R.color.common_text_color));
        dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void rightClick(View view) {
                //保活设置已完成
                SharedPreUtil.setParam(ProtectionSettingsWebActivity.this, "USER", "APP_KEEP_ALIVE_HAS_BEEN_SET", true);
                finish();
            }
            @Override
            public void leftClick(View view) {  }
        });
    }
}
