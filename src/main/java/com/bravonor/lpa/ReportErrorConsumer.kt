/*
 * Reports a failure from the wait or delete step of delete. It logs the throwable and passes the
 * LpaException's code, or UNDEFINED_ERROR otherwise, with the message. lpaBusy is cleared later by
 * ClearBusyConsumer.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.Consumer

internal class ReportErrorConsumer(private val callback: AsyncCallback<Void>) : Consumer<Throwable> {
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
