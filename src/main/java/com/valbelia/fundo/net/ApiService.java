/*
 * Declares Retrofit endpoints for app version checks, firmware update info, dial lists and
 * details, dial push and device info uploads, the message center and app analytics. Each call
 * returns an RxJava Flowable wrapping a BaseDialResponse, so no request is sent until it is
 * subscribed. GET methods send the map as query parameters, while the form-encoded POSTs send each
 * map entry as a body field.
 */
package com.valbelia.fundo.net;

import com.valbelia.fundo.entity.AppVersionModel;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.entity.FirmwareInfoEntity;
import com.valbelia.fundo.entity.MsgEntity;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

public interface ApiService {

    /**
     * 检查新版本
     */
    @GET("uniapi/package_archive/checkVersion")
    Flowable<BaseDialResponse<AppVersionModel>> checkAppVersion(@QueryMap Map<String, String> params);


    @GET("uniapi/fundo_versions/fota")
    Flowable<BaseDialResponse<FirmwareInfoEntity>> fota(@QueryMap Map<String, String> params);

    /**
     * The raw3 and raw4 dial lists share the same parameter and result types; only the path
     * differs.
     */
    @GET("uniapi/new_dial/raw3")
    Flowable<BaseDialResponse<List<DialModel>>> fetchDialListByDeviceFeatureLegacy(@QueryMap Map<String, String> params);

    @GET("uniapi/new_dial/raw4")
    Flowable<BaseDialResponse<List<DialModel>>> fetchDialListByDeviceFeature(@QueryMap Map<String, String> params);

    @POST("uniapi/new_dial/push")
    @FormUrlEncoded
    Flowable<BaseDialResponse<Object>> uploadDialPushInfo(@FieldMap Map<String, String> params);

    @GET("uniapi/dial/getDialPanel")
    Flowable<BaseDialResponse<DialModel>> getDial(@QueryMap Map<String, String> params);

    @GET("uniapi/dial/getDialAdaptives")
    Flowable<BaseDialResponse<List<DialModel>>> getAdaptive(@QueryMap Map<String, String> params);

    @POST("uniapi/manage/uploadDeviceInfo")
    @FormUrlEncoded
    Flowable<BaseDialResponse<String>> uploadDeviceInfo(@FieldMap Map<String, String> uploadParams);

    @GET("uniapi/messageCenter")
    Flowable<BaseDialResponse<List<MsgEntity>>> messageCenter(@QueryMap Map<String, String> params);


    /**
     * Unlike the other calls, this sends a list of multipart parts, and its path sits outside the
     * uniapi prefix.
     */
    @Multipart
    @POST("applicationAnalyze/behavior")
    Flowable<BaseDialResponse<Object>> uploadAppAnalysis(@Part List<MultipartBody.Part> parts);

}
