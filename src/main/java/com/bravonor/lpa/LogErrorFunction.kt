/*
 * Fallback for failed notification processing during delete. It logs the error and yields Unit, so
 * the chain still reaches DeleteFinishConsumer.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.Function

internal object LogErrorFunction : Function<Throwable, Unit> {


    override fun apply(t: Throwable?) {
        logError(t)
    }

    private fun logError(throwable: Throwable?) {
        logger.e(LogUtils.formatThrowable(throwable))
    }
}
