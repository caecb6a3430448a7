/*
 * Fetches details for a single dial with the inherited parameter map. The host comes from
 * RetrofitFactory instead of the test-mode preference the other requests read.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;

import io.reactivex.Flowable;

import retrofit2.Retrofit;

public class GetDialDetailApi extends BaseApi<BaseDialResponse<DialModel>> {

    @Override
    public Flowable<BaseDialResponse<DialModel>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).getDial(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        // This request follows RetrofitFactory's URL, so it ignores the test-mode switch used
        // elsewhere.
        return RetrofitFactory.getUrl();
    }
}
