/*
 * Declares the Retrofit HTTP API for the server calls. Each call is a POST whose body is one of
 * the request types here, and each result arrives as an RxJava Single. Paths without a leading
 * slash resolve against the Retrofit base URL.
 */
package com.bravonor.lpa.net.es9

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

@Suppress("MemberVisibilityCanBePrivate")
interface Es9PlusService {
    @POST("gsma/rsp2/es9plus/initiateAuthentication")
    fun initiateAuthentication(@Body request: InitiateAuthentication.Request): Single<InitiateAuthentication.Response>

    @POST("gsma/rsp2/es9plus/authenticateClient")
    fun authenticateClient(@Body request: AuthenticateClient.Request): Single<AuthenticateClient.Response>

    @POST("gsma/rsp2/es9plus/getBoundProfilePackage")
    fun getBoundProfilePackage(@Body request: GetBoundProfilePackage.Request): Single<GetBoundProfilePackage.Response>

    @POST
    fun handleNotification(
        @Url url: String = "gsma/rsp2/es9plus/handleNotification",
        @Body request: HandleNotification.Request
    ): Single<Response<Unit>>

    companion object
}
