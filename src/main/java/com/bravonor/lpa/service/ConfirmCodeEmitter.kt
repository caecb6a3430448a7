/*
 * Adapts UiListener callbacks to a SingleEmitter<String>: onMessage completes the waiting Single
 * with the entered code, and onAction fails it with USER_CANCEL.
 */
package com.bravonor.lpa.service

import com.bravonor.lpa.LpaError
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.ui.UiListener
import io.reactivex.SingleEmitter

internal class ConfirmCodeEmitter(private val emitter: SingleEmitter<String>) : UiListener {
    override fun onMessage(confirmCode: String) {
        emitter.onSuccess(confirmCode)
    }

    override fun onAction() {
        emitter.onError(LpaException(LpaError.USER_CANCEL, "Canceled by user"))
    }
}
