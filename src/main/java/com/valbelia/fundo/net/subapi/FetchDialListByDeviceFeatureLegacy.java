/*
 * Fetches the dial list by device feature through the older ApiService endpoint. Parameters and
 * host selection work exactly as in the current variant, so the two differ only in the endpoint
 * method they call.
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

/**
 * 旧接口
 */
public class FetchDialListByDeviceFeatureLegacy extends BaseApi<BaseDialResponse<List<DialModel>>> {

    @Override
    public Flowable<BaseDialResponse<List<DialModel>>> getFlowable(Retrofit retrofit) {
        // Routes to the legacy ApiService method; everything else matches
        // FetchDialListByDeviceFeature.
        return retrofit.create(ApiService.class).fetchDialListByDeviceFeatureLegacy(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        // The comparison is on the string "1", so a null preference safely selects production.
        if ("1".equals(appTest)) {
            return "https://api-test.server.example/";
        }
        return "https://api.server.example/";
    }
}
