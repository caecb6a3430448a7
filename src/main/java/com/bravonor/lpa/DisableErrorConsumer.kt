/*
 * Logs a failure from the wait or disable step and reports it. An LpaException supplies its own
 * error code; any other throwable maps to UNDEFINED_ERROR. Either way the throwable's message is
 * passed on. It leaves lpaBusy untouched, because the subscriber's error handler clears it.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.Consumer

internal class DisableErrorConsumer(private val callback: AsyncCallback<Void>) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logger.e(LogUtils.formatThrowable(t))
        val error = if (t is LpaException) {
            t.error
        } else {
            LpaError.UNDEFINED_ERROR
        }
        callback.onError(error.code, t.message)
    }
}
