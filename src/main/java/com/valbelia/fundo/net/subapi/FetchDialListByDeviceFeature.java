/*
 * Fetches the dial list that matches a device's features. The parameter map set on this request
 * goes to ApiService, and the host is chosen again from a stored test-mode preference every time
 * Retrofit is built for the call.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import io.reactivex.Flowable;

import java.util.List;

import retrofit2.Retrofit;

public class FetchDialListByDeviceFeature extends BaseApi<BaseDialResponse<List<DialModel>>> {

    @Override
    public Flowable<BaseDialResponse<List<DialModel>>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).fetchDialListByDeviceFeature(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        // Only "1" means test mode, so switching the preference takes effect on the next request
        // without restarting.
        if ("1".equals(appTest)) {
            return "https://api-test.server.example/";
        }
        return "https://api.server.example/";
    }
}
