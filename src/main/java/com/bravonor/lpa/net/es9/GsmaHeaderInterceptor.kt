/*
 * Adds fixed GSMA protocol headers to every outgoing OkHttp request before passing it down the
 * chain.
 */
package com.bravonor.lpa.net.es9

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class GsmaHeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends rather than replaces, so a header already set under the same name
        // keeps its value alongside the new one.
        val newRequest = chain.request().newBuilder()
                .addHeader("User-Agent", "gsma-rsp-lpad")
                .addHeader("X-Admin-Protocol", "gsma/rsp/v2.2.0")
                .addHeader("Content-Type", "application/json")
                .build()
        return chain.proceed(newRequest)
    }
}
