/*
 * Retry rule for the whole getEid chain. It allows at most five retries, only for an LpaException
 * whose error is UNDEFINED_CARD_ERROR or INVALID_CARD, and waits 5 s × (times + 1) first. The cast
 * is reached only when the left side of && is true, so a throwable of another type never hits it.
 */
package com.bravonor.lpa

import io.reactivex.functions.BiPredicate

internal object EidCardRetryPredicate : BiPredicate<Int, Throwable> {

    override fun test(times: Int, t: Throwable): Boolean {
        var should = times <= 5 && t is LpaException
        should = should && listOf(
                LpaError.UNDEFINED_CARD_ERROR, LpaError.INVALID_CARD
        ).contains((t as LpaException).error)
        if (should) {
            Thread.sleep(5 * 1000L * (times + 1))
        }
        return should
    }

}
