/*
 * Declares Retrofit endpoints for dial lists, dial details, device config and adaptive dials, each
 * returning an RxJava Observable. getPreview and downloadDial take a full URL through @Url and
 * return the raw ResponseBody, so the caller reads the bytes itself.
 */
package com.valbelia.fundo.net;

import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface DialPushService {
    @GET("listDial")
    Observable<BaseDialResponse<List<DialModel>>> listDial(@QueryMap Map<String, String> params);

    @GET("getDialPanel")
    Observable<BaseDialResponse<DialModel>> getDial(@QueryMap Map<String, String> params);

    @GET
    Observable<ResponseBody> getPreview(@Url String url, @QueryMap Map<String, String> params);

    @GET
    Observable<ResponseBody> downloadDial(@Url String url, @QueryMap Map<String, String> params);

    /**
     * A POST, but its map goes out as query parameters rather than a body.
     */
    @POST("saveDevConfig")
    Observable<BaseDialResponse<String>> saveDevConfig(@QueryMap Map<String, String> params);

    @GET("getDialAdaptives")
    Observable<BaseDialResponse<List<DialModel>>> getAdaptive(@QueryMap Map<String, String> params);

    @GET("raw")
    Observable<BaseDialResponse<List<DialModel>>> getDialListFromFeature(@QueryMap Map<String, String> params);
}
