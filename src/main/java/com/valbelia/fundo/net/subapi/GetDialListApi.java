/*
 * Fetches a list of dials through ApiService's getAdaptive endpoint, sending the inherited
 * parameter map. The host comes from RetrofitFactory.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;

import io.reactivex.Flowable;

import java.util.List;

import retrofit2.Retrofit;

public class GetDialListApi extends BaseApi<BaseDialResponse<List<DialModel>>> {

    @Override
    public Flowable<BaseDialResponse<List<DialModel>>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).getAdaptive(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        // The host is shared with GetDialDetailApi, so both requests always target the same
        // server.
        return RetrofitFactory.getUrl();
    }
}
