/*
 * Uploads app analysis data as a multipart request and sends the part list rather than the
 * parameter map. It also offers a helper that guesses a part's media type from a file name. The
 * host is picked per lookup from the stored test-mode preference.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import io.reactivex.Flowable;

import java.net.FileNameMap;
import java.net.URLConnection;

import okhttp3.MediaType;

import retrofit2.Retrofit;

public class UploadAppAnalysisApi extends BaseApi<BaseDialResponse<Object>> {

    @Override
    public Flowable<BaseDialResponse<Object>> getFlowable(Retrofit retrofit) {
        // setPartList must be called before the request runs; the encrypt flag in BaseApi does not
        // apply to parts.
        return retrofit.create(ApiService.class).uploadAppAnalysis(getPartList());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        return "1".equals(appTest) ? "https://api-test.server.example/" : "https://api.server.example/";
    }

    public MediaType guessMimeType(String name) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // Every '#' is removed before lookup, so a name like "log#1.txt" is matched as "log1.txt".
        String contentType = fileNameMap.getContentTypeFor(name.replace("#", ""));
        if (contentType == null) {
            // A name whose extension the platform map does not recognise gets the generic binary
            // type.
            contentType = "application/octet-stream";
        }
        return MediaType.parse(contentType);
    }
}
