/*
 * Requests firmware update information for the device from the fota endpoint. The inherited
 * parameter map is sent as is, or encrypted if the flag is set, and the host is test or production
 * depending on a stored preference.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.FirmwareInfoEntity;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import io.reactivex.Flowable;

import retrofit2.Retrofit;

public class FirmwareApi extends BaseApi<BaseDialResponse<FirmwareInfoEntity>> {

    @Override
    public Flowable<BaseDialResponse<FirmwareInfoEntity>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).fota(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        // The preference is read on every base URL lookup, so the host can change between
        // requests.
        if ("1".equals(appTest)) {
            return "https://api-test.server.example/";
        }
        return "https://api.server.example/";
    }
}
