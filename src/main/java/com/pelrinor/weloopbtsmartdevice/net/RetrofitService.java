package com.pelrinor.weloopbtsmartdevice.net;

import com.obvelio.fundo.proto.series.SeriesNumberAdapt;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Endpoints on RetrofitFactory.BASE_URL.
 */
public interface RetrofitService {

    /**
     * The table mapping the watch series numbers to their adaptation numbers, as protobuf.
     */
    @GET("seriesNumberAdapt")
    Observable<SeriesNumberAdapt.Message> seriesNumberAdapt(@QueryMap Map<String, Object> params);
}
