/*
 * Declares a Retrofit multipart POST to the log upload path that sends named request bodies and
 * emits the wrapped upload result.
 */
package com.valbelia.fundo.net.LogFile;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface LogFileService {
    @Multipart
    @POST("uniapi/log")
    Observable<UniApiResponse<UploadResponse>> upload(@PartMap Map<String, RequestBody> parts);

}
