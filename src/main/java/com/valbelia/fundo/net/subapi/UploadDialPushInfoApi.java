/*
 * Reports a dial push event to the server. The parameter map is sent through ApiService, and the
 * host is read from a stored test-mode preference each time Retrofit is built.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import io.reactivex.Flowable;

import retrofit2.Retrofit;

public class UploadDialPushInfoApi extends BaseApi<BaseDialResponse<Object>> {

    @Override
    public Flowable<BaseDialResponse<Object>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).uploadDialPushInfo(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        // The host is resolved when getRetrofit calls this, so a preference change applies from
        // the next request onward.
        return "1".equals(appTest) ? "https://api-test.server.example/" : "https://api.server.example/";
    }
}
