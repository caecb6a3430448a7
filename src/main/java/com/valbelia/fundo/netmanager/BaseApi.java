/*
 * Serves as the base for one typed HTTP request. A subclass supplies the host through getBaseUrl
 * and the Flowable through getFlowable. This class holds the form parameters or multipart parts
 * the subclass reads, and it builds the OkHttp client and the Retrofit instance. NetManager calls
 * getClient, getRetrofit and getFlowable in that order, so parameters must be set before doHttp.
 * Encryption is opt-in per instance and runs through the overridable getEncryptMap on each
 * getParamsMap read.
 */
package com.valbelia.fundo.netmanager;

import android.content.Context;
import android.util.Log;

import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseApi<T> {
    /**
     * Null until setParamsMap is called; subclasses hand it to ApiService, so it must be set
     * first.
     */
    private Map<String, String> paramsMap;
    /**
     * Multipart requests read this instead of paramsMap; it is never passed through encryption.
     */
    private List<MultipartBody.Part> partList;
    private boolean encrypt = false;

    public Map<String, String> getParamsMap() {
        // Encryption runs on every read, so a map changed after setParamsMap is encrypted again
        // each time.
        if(encrypt) return getEncryptMap(paramsMap);
        return paramsMap;
    }

    public void setParamsMap(Map<String, String> paramsMap) {
        this.paramsMap = paramsMap;
    }
    public List<MultipartBody.Part> getPartList() {
        return partList;
    }

    public void setPartList(List<MultipartBody.Part> partList) {
        this.partList = partList;
    }

    /**
     * Works without instance state: the caller's flag decides, and the stored map and encrypt
     * field are ignored.
     */
    public Map<String, String> getParamsMap(Map<String, String> map, boolean encrypt) {
        if (encrypt) {
            return getEncryptMap(map);
        } else {
            return map;
        }
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    //返回当前Base地址
    public abstract String getBaseUrl();

    /**
     * Every call builds a new client that logs full request and response bodies only when debug logging is enabled.
     */
    public OkHttpClient getClient() {
        //日志显示级别
        HttpLoggingInterceptor.Level level= Log.isLoggable("BaseApi", Log.DEBUG) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
        //新建log拦截器
        HttpLoggingInterceptor loggingInterceptor=new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(level);
        // Application interceptors run in the order they are added, so the logger sees each
        // request before BaseUrlSetting's interceptor handles it.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(loggingInterceptor);
        builder.addInterceptor(BaseUrlSetting.interceptor());
        return builder.build();
    }

    public abstract Flowable<T> getFlowable(Retrofit retrofit);

    public Retrofit getRetrofit(OkHttpClient client) {
        // Because a new Retrofit is built per call, getBaseUrl is read again for every request;
        // Gson parses the JSON bodies and the RxJava2 adapter lets ApiService methods return
        // Flowable.
        return new Retrofit.Builder().client(client).
                baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    //参数需要加密时重写此方法
    public Map<String, String> getEncryptMap(Map<String, String> map){
        // The default returns a new empty map, so with encrypt on and no override the request
        // carries no parameters.
        return new HashMap<>();
    }

    public Map<String, String> getDefaultParams(Context context) {
        // The default is a new empty map, and nothing in this class merges it into paramsMap.
        return new HashMap<>();
    }
}
