/*
 * Retry rule for the delete notification step. It logs "retry" on every call, including the final
 * refusing one. It retries on UNDEFINED_CARD_ERROR, INVALID_CARD, SW_CONDITION_NOT_SATISFIED or a
 * TimeoutException, and stops once times exceeds 5. The sleep grows as 5 s × (times + 1), that is
 * 10, 15, 20, 25 and 30 seconds, on the thread delivering the error.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.logger
import io.reactivex.functions.BiPredicate
import java.util.concurrent.TimeoutException

internal object TimeoutRetryPredicate : BiPredicate<Int, Throwable> {
    override fun test(times: Int, t: Throwable): Boolean {
        logger.i("retry")
        return when {
            times > 5 -> false
            t is LpaException -> {
                if (t.error == LpaError.UNDEFINED_CARD_ERROR || t.error == LpaError.INVALID_CARD || t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                    Thread.sleep(5 * 1000L * (times + 1))
                    true
                } else {
                    false
                }
            }
            t is TimeoutException -> {
                Thread.sleep(5 * 1000L * (times + 1))
                true
            }
            else -> {
                false
            }
        }
    }

}
