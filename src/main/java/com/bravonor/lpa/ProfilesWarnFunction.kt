/*
 * Fallback for failed notification processing in getProfilesInfo. It logs a warning and yields
 * Unit, so the chain goes on to read the profiles anyway.
 */
package com.bravonor.lpa

import com.elvishew.xlog.LogUtils
import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.Function

internal object ProfilesWarnFunction : Function<Throwable, Unit> {


    override fun apply(t: Throwable?) {
        logWarning(t)
    }

    private fun logWarning(throwable: Throwable?) {
        logger.w("failed to processNotification\n" + LogUtils.formatThrowable(throwable))
    }
}
