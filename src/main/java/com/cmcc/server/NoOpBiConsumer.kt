/*
 * Provides a shared BiConsumer that ignores both the result and any error of a Single
 * subscription.
 */
package com.cmcc.server

import io.reactivex.functions.BiConsumer

import kotlin.Unit

internal class NoOpBiConsumer private constructor() : BiConsumer<Unit, Throwable> {
    override fun accept(t1: Unit, t2: Throwable?) {
    }

    companion object {
        val instance = NoOpBiConsumer()
    }
}
