/*
 * Asks the server whether a newer app version exists. It sends the inherited parameter map through
 * ApiService, and it reads a stored preference to choose the test or production host each time the
 * base URL is requested.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.AppVersionModel;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import io.reactivex.Flowable;

import retrofit2.Retrofit;

public class AppVersionCheckApi extends BaseApi<BaseDialResponse<AppVersionModel>> {

    @Override
    public Flowable<BaseDialResponse<AppVersionModel>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).checkAppVersion(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        // Only the exact string "1" selects the test host; null or any other stored value falls
        // through to production.
        if ("1".equals(appTest)) {
            return "https://api-test.server.example/";
        }
        return "https://api.server.example/";
    }
}
