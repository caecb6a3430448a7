/*
 * Retry rule for the disable notification step. It retries only on UNDEFINED_CARD_ERROR,
 * INVALID_CARD or SW_CONDITION_NOT_SATISFIED, or on a TimeoutException, and gives up once times
 * exceeds 5. Before each retry it sleeps on the thread delivering the error. RxJava passes times 1
 * on the first failure, so the waits are 10, 15, 20, 25 and 30 seconds, and times 6 stops the
 * retries.
 */
package com.bravonor.lpa

import io.reactivex.functions.BiPredicate
import java.util.concurrent.TimeoutException

internal object DisableRetryPredicate : BiPredicate<Int, Throwable> {
    override fun test(times: Int, t: Throwable): Boolean {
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
