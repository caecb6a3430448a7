/*
 * Fallback for failed notification processing during disable. It logs the error at error level and
 * yields Unit, so the chain still reaches DisableFinishConsumer instead of failing.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.Function

internal object DisableLogErrorFunction : Function<Throwable, Unit> {


    override fun apply(t: Throwable?) {
        logError(t)
    }

    private fun logError(throwable: Throwable?) {
        logger.e(LogUtils.formatThrowable(throwable))
    }
}
