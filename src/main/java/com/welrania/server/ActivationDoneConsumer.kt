/*
 * Success handler for the activation download stream that ignores its Unit value.
 */
package com.welrania.server

import io.reactivex.functions.Consumer

internal object ActivationDoneConsumer : Consumer<Unit> {
    override fun accept(t: Unit) {}
}
