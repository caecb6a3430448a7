/*
 * Loads the message center entries as a list. The parameter map goes to ApiService, and a stored
 * test-mode preference picks the host on each lookup.
 */
package com.valbelia.fundo.net.subapi;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.MsgEntity;
import com.valbelia.fundo.net.ApiService;
import com.valbelia.fundo.netmanager.BaseApi;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import io.reactivex.Flowable;

import java.util.List;

import retrofit2.Retrofit;

public class MessageCenterApi extends BaseApi<BaseDialResponse<List<MsgEntity>>> {

    @Override
    public Flowable<BaseDialResponse<List<MsgEntity>>> getFlowable(Retrofit retrofit) {
        return retrofit.create(ApiService.class).messageCenter(getParamsMap());
    }

    @Override
    public String getBaseUrl() {
        String appTest = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        // The same "1" check as the other preference-driven requests; any other value, including
        // null, selects production.
        return "1".equals(appTest) ? "https://api-test.server.example/" : "https://api.server.example/";
    }
}
