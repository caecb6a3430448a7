/*
 * Builds signed request URLs and exposes native helper calls, all by delegating to the Jni
 * singleton. A lazily created singleton reads the app's package name, version code and version
 * name once. Each URL method URL-encodes these values and its arguments, has Jni build a base URL,
 * and then passes it through signApiUrl. signApiUrl appends appKey and a SHA-1 sign computed over
 * the sorted, decoded parameters plus the secret. The deprecated getters and the data and
 * compression helpers return Jni results unchanged.
 */
package com.obvelio.fundo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valbelia.bluetooth.utils.BytesUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiUrl {
    /**
     * Passed as the test flag to each Jni URL builder that takes one; getFirmwareDownloadUrl
     * passes none.
     */
    private static final boolean useTestEnv = false;

    private static volatile ApiUrl instance;

    private Context context;

    private String appPackageName;
    /**
     * These defaults stay in place if package info can't be read, because the constructor ignores
     * any Throwable from that lookup.
     */
    private int appVersionCode = -1;
    private String appVersionName = "?";
    private int sdkVersionCode = 62;

    private ApiUrl(Context context) {
        // Keeps the application context rather than the caller's, so the singleton doesn't hold on
        // to an Activity.
        this.context = context.getApplicationContext();
        appPackageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            appVersionCode = info.versionCode;
            appVersionName = info.versionName;
        } catch (Throwable e) {
        }
    }

    public static ApiUrl getInstance(Context context) {
        // Double-checked locking over the volatile field; only the first call's context is used,
        // and contexts passed later are ignored.
        if (instance == null) {
            synchronized(ApiUrl.class) {
                if (instance == null) {
                    instance = new ApiUrl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Return Jni's strings as they are, with no signing.
     */
    @Deprecated
    public String getDFUCommand() {
        return Jni.getInstance().getDFUCommand();
    }

    @Deprecated
    public String getDFUVersion() {
        return Jni.getInstance().getDFUVersion();
    }

    @Deprecated
    public String getDFUData() {
        return Jni.getInstance().getDFUData();
    }

    @Deprecated
    public String getFlashData() {
        return Jni.getInstance().getFlashData();
    }

    private String signApiUrl(String apiUrl, String appKey, String appSecret) throws Exception {
        // Joins appKey onto an existing query or starts a new one; appKey is signed only when it
        // is nonempty, like any other value.
        if (apiUrl.indexOf("?") > 0) {
            apiUrl += "&";
        }else {
            apiUrl += "?";
        }
        apiUrl += "appKey=" + appKey;

        String sign;
        int i;
        String path = apiUrl.substring(0, apiUrl.indexOf("?"));
        // A limit of -1 keeps trailing empty segments, so a URL ending in "&" yields an empty
        // param that is copied back followed by its own "&".
        String[] params = apiUrl.substring(apiUrl.indexOf("?") + 1).split("&", -1);
        Map<String, String> map = new HashMap<>();
        List<String> list = new ArrayList<>();

        StringBuilder url = new StringBuilder(path).append("?");// 新的URL
        for (String param : params) {// 遍历API的每个参数
            int j = param.indexOf("=");
            // Values go into the new URL as they came, still encoded, but are stored decoded for
            // signing; params with no "=" or with an empty value stay in the URL but are not
            // signed.
            if (j >= 0) {// 键值对
                String key = param.substring(0, j);// 参数名
                url.append(key).append("=");

                String value = param.substring(j + 1);// 参数值
                if (!TextUtils.isEmpty(value)) {// 跳过空值参数
                    map.put(key, URLDecoder.decode(value, "UTF-8"));// 先解码再相加
                    // A repeated key keeps only its last value in the map but is added to the list
                    // again, so that value is signed once for each occurrence.
                    list.add(key);
                }
                url.append(value);
            }else {// 参数名
                url.append(param);
            }
            url.append("&");
        }

        // Natural String order is case-sensitive, so uppercase sorts before lowercase; for example
        // "Z" comes before "a".
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });

        StringBuilder sign_ = new StringBuilder();
        // For params b=2, a=1 and appKey=K, the sorted keys are a, appKey, b, so this builds
        // "a1appKeyKb2" before the secret is appended.
        for (i = 0; i < list.size(); i++) {
            String key = list.get(i);
            String value = map.get(key);
            sign_.append(key).append(value);
        }

        sign_.append(appSecret);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] bytes = md.digest(sign_.toString().getBytes());
        sign = BytesUtils.rawToHexStr(bytes);

        // Each param was followed by "&", so sign comes last; the example URL ends
        // "?b=2&a=1&appKey=K&sign=" followed by the upper-cased hex of the digest.
        url.append("sign=").append(sign.toUpperCase());
        return url.toString();
    }

    public String getDfuUrl(String appKey, String appSecret, int chip) throws Exception {
        boolean test = useTestEnv;
        // Arguments are URL-encoded before Jni builds the URL, and signApiUrl decodes query values
        // again before signing them.
        String url = Jni.getInstance().a(URLEncoder.encode(appPackageName, "UTF-8"),
                appVersionCode + "",
                sdkVersionCode + "",
                test,
                chip);
        return signApiUrl(url, appKey, appSecret);
    }

    public String getAGPSDataUrl(String appKey, String appSecret, int chip) throws Exception {
        boolean test = useTestEnv;
        String url = Jni.getInstance().b(URLEncoder.encode(appPackageName, "UTF-8"),
                            appVersionCode + "",
                            sdkVersionCode + "",
                            test,
                            chip);
        return signApiUrl(url, appKey, appSecret);
    }

    /**
     * 获取表盘列表的url
     * @param pager 翻页标记
     */
    public String getClockDialItemListUrl(String appKey, String appSecret, int chip, String pager, String colorCode) throws Exception {
        String url = Jni.getInstance().c(URLEncoder.encode(appPackageName,"UTF-8"),
                appVersionCode + "",
                sdkVersionCode + "",
                useTestEnv,
                chip,
                pager,
                colorCode);
        return signApiUrl(url, appKey, appSecret);
    }

    /**
     * 获取表盘下载链接的url
     */
    public String getClockDialItemDownloadUrl(String appKey, String appSecret, int chip, String id) throws Exception {
        String url = Jni.getInstance().d(URLEncoder.encode(appPackageName, "UTF-8"),
                appVersionCode + "",
                sdkVersionCode + "",
                useTestEnv,
                chip,
                id);
        return signApiUrl(url, appKey, appSecret);
    }

    /**
     * 获取授权页面链接的url
     */
    public String getAppKeyAuthUrl(String appKey, String appSecret, String phone, String username, Integer sex) throws Exception {
        // phone and username are encoded only when present; a null for either is passed to Jni as
        // is, and so is a null sex.
        String url = Jni.getInstance().e(URLEncoder.encode(appPackageName, "UTF-8"),
                appVersionCode + "",
                sdkVersionCode + "",
                useTestEnv,
                phone != null ? URLEncoder.encode(phone, "UTF-8") : null,
                username != null ? URLEncoder.encode(username, "UTF-8") : null,
                sex);
        return signApiUrl(url, appKey, appSecret);
    }

    /**
     * 获取固件版本
     */
    public String getFirmwareVersionUrl(String appKey, String appSecret, int chip, String aChipType/*android custom chip type*/) throws Exception {
        // Unlike the other builders, this one also sends the encoded app version name.
        String url = Jni.getInstance().f(URLEncoder.encode(appPackageName, "UTF-8"),
                appVersionCode + "",
                sdkVersionCode + "",
                useTestEnv,
                chip,
                aChipType != null ? URLEncoder.encode(aChipType, "UTF-8") : null,
                URLEncoder.encode(appVersionName, "UTF-8"));
        return signApiUrl(url, appKey, appSecret);
    }

    /**
     * 获取固件下载链接
     */
    public String getFirmwareDownloadUrl(String appKey, String appSecret, String uri) throws Exception {
        // No test flag or chip is passed here; the uri has "?" appended before Jni builds the URL.
        String url = Jni.getInstance().g(URLEncoder.encode(appPackageName, "UTF-8"),
                appVersionCode + "",
                sdkVersionCode + "",
                uri + "?");
        return signApiUrl(url, appKey, appSecret);
    }

    /**
     * Delegates straight to Jni with no processing, as do the helpers that follow.
     */
    public int[] getData0(int k){ return Jni.getInstance().getData0(k); }

    public int[] getData1(int k, int l){
        return Jni.getInstance().getData1(k, l);
    }

    public byte[] cmprs1(byte[] data) throws Exception{
        return Jni.getInstance().cmprs1(data);
    }

    public byte[] dcmprs1(byte[] data, int len) throws Exception{
        return Jni.getInstance().dcmprs1(data, len);
    }

    /**
     * Static, so it can be called without getInstance having run first.
     */
    public static byte[] pngquant(int[] data, int width, int height, boolean isImageHasAlpha){
        return Jni.getInstance().quant(data, width, height, isImageHasAlpha);
    }
}
