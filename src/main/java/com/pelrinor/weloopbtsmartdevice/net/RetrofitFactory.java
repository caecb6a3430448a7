/*
 * Builds one shared OkHttpClient and, from it, one Retrofit proxy per backend: the main app
 * service, dial pushes, log files and weather. Every request from any proxy runs through the same
 * interceptors in the order they were added: first the base URL interceptor, then BASIC logging,
 * then the retry loop. All requests also share the 30 second connect and read timeouts. Static
 * fields are initialised top to bottom, so httpClient must stay declared above the services that
 * pass it to client().
 */
package com.pelrinor.weloopbtsmartdevice.net;

import com.valbelia.bluetooth.utils.Log;
import com.google.protobuf.ExtensionRegistryLite;
import com.valbelia.fundo.net.DialPushService;
import com.valbelia.fundo.net.LogFile.LogFileService;
import com.valbelia.fundo.net.WeatherApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;

public class RetrofitFactory {
    /**
     * Application interceptor that re-sends the same request while the response is not a 2xx, up
     * to maxRetry extra times; with Retry(5) a call makes at most six attempts. An IOException
     * from proceed is not caught, so a network failure ends the loop at once and reaches the
     * caller.
     */
    static class Retry implements Interceptor{
        /**
         * 最大重试次数
         */
        public int maxRetry;

        public Retry(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            int retryNum = 0;
            Log.i("Retry", "num:" + retryNum);
            while (!response.isSuccessful() && retryNum < maxRetry) {
                retryNum++;
                Log.i("Retry", "num:" + retryNum);
                // The previous response must be closed before proceeding again on the chain, or
                // OkHttp refuses the new call while the old one still holds its connection.
                response.close();
                response = chain.proceed(request);
            }
            return response;
        }
    }

    public static final String BASE_FORMAL_URL = "https://api.vendor.example/";
    public static final String BASE_TEST_URL = "https://api-test.vendor.example/";
    public static final String BASE_URL = "https://wx.service.example/app/";

    @Deprecated
    public static final String DIAL_BASE_URL = BASE_FORMAL_URL + "uniapi/dial/";//表盘请求地址
    @Deprecated
    public static final String DOWN_BASE_URL = BASE_FORMAL_URL + "uniapi/download/dial/";
    public static final String WEATHER_URL = "https://weather.vendor.example/";
    public static final String WECHAT_MOVEMENT = "https://wx.sport.example/";//微信运动


    /**
     * Always returns the formal host, not the test host.
     */
    public static final String getUrl() {
        return RetrofitFactory.BASE_FORMAL_URL;
    }

    private static final long TIMEOUT = 30;
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(BaseUrlSetting.interceptor())
            .addInterceptor(new HttpLoggingInterceptor(new logger())
                    .setLevel(HttpLoggingInterceptor.Level.BASIC))
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(new Retry(5))//请求失败重试次数
            .build();
    /**
     * Converters are tried in the order added: protobuf message types go to the proto converter,
     * and anything else falls through to Gson, which accepts any type and so must stay last.
     */
    private static final RetrofitService retrofitService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ProtoConverterFactory.createWithRegistry(ExtensionRegistryLite.newInstance()))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient)
                    .build()
                    .create(RetrofitService.class);

    public static RetrofitService getInstance() {
        return retrofitService;
    }

    public static DialPushService dialPushService = new Retrofit.Builder()
            .baseUrl(DIAL_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
            .create(DialPushService.class);

    /**
     * Log files go to the test host, unlike the other services.
     */
    public static LogFileService logFileService = new Retrofit.Builder()
            .baseUrl(BASE_TEST_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
            .create(LogFileService.class);

    /** 天气服务*/
    public static WeatherApi weatherApi = new Retrofit.Builder()
            .baseUrl(WEATHER_URL)
            .addConverterFactory(ProtoConverterFactory.createWithRegistry(ExtensionRegistryLite.newInstance()))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
            .create(WeatherApi.class);

    /**
     * Forwards each line from the logging interceptor to Log.i under one fixed tag.
     */
    static class logger implements HttpLoggingInterceptor.Logger{
        @Override
        public void log(String message) {
            Log.i("[RetrofitFactory]", message);
        }
    }
}
