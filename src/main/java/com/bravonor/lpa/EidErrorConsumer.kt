/*
 * Final error handler for getEid, reached after EidCardRetryPredicate gives up. It clears lpaBusy
 * under lpaLock and logs the throwable. It then reports the LpaException's own code, or
 * UNDEFINED_ERROR for any other throwable, together with the message.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import com.bravonor.lpa.LpaInterface.Companion.lpaLock
import io.reactivex.functions.Consumer

internal class EidErrorConsumer(private val callback: AsyncCallback<String>) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        synchronized(lpaLock) {
            lpaBusy = false
        }
        logger.e(LogUtils.formatThrowable(t))
        val error = if (t is LpaException) {
            t.error
        } else {
            LpaError.UNDEFINED_ERROR
        }
        callback.onError(error.code, t.message)
    }
}
