/*
 * Fallback for failed notification processing during enable. It logs at warning level and yields
 * Unit, so a notification failure still ends in EnableFinishConsumer rather than an error.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.Function

internal object EnableLogErrorFunction : Function<Throwable, Unit> {

    override fun apply(t: Throwable?) {
        logError(t)
    }

    private fun logError(throwable: Throwable?) {
        logger.w("failed to processNotification\n" + LogUtils.formatThrowable(throwable))
    }
}
