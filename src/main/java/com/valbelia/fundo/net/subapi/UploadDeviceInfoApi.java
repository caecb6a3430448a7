/*
 * Uploads device information with the inherited parameter map and expects a string payload. The
 * host comes from RetrofitFactory.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;

import io.reactivex.Flowable;

import retrofit2.Retrofit;

public class UploadDeviceInfoApi extends BaseApi<BaseDialResponse<String>> {

    @Override
    public Flowable<BaseDialResponse<String>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).uploadDeviceInfo(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        // Unlike the preference-driven requests, this host is fixed by RetrofitFactory.
        return RetrofitFactory.getUrl();
    }
}
