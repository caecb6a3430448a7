/*
 * Routes OkHttp logging interceptor output to the library logger at info level.
 */
package com.bravonor.lpa.service

import com.bravonor.lpa.LpaInterface
import okhttp3.logging.HttpLoggingInterceptor

internal object HttpLogSink : HttpLoggingInterceptor.Logger {
    override fun log(message: String?) {
        LpaInterface.logger.i(message)
    }
}
