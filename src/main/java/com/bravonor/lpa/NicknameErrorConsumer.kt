/*
 * Error handler for setNickname. It clears lpaBusy and reports the LpaException's own code, or
 * UNDEFINED_ERROR for any other throwable, with its message. Nothing is logged.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import io.reactivex.functions.Consumer

internal class NicknameErrorConsumer(private val callback: AsyncCallback<Void>) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        lpaBusy = false
        val error = if (t is LpaException) {
            t.error
        } else {
            LpaError.UNDEFINED_ERROR
        }
        callback.onError(error.code, t.message)
    }
}
