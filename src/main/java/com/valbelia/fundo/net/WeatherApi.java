/*
 * Fetches city weather from query parameters, asking for protobuf through the Accept header and
 * returning UniWeatherApi.Message.
 */
package com.valbelia.fundo.net;

import com.obvelio.fundo.proto.weather.UniWeatherApi;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;

public interface WeatherApi {
    @GET("weather/cityWeather")
    @Headers("Accept: application/x-protobuf")
    Observable<UniWeatherApi.Message> weather(@QueryMap Map<String, String> params);
}
