/*
 * Receives a result and an error as an RxJava callback and ignores both.
 */
package com.evlevio.multisimservice

import io.reactivex.functions.BiConsumer

object EmptyErrorConsumer: BiConsumer<Unit, Throwable> {
    override fun accept(t1: Unit?, t2: Throwable?) {
    }

}
