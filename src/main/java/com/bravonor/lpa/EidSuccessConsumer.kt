/*
 * Clears lpaBusy under lpaLock, then passes the EID string to onFinish, so a call made from that
 * callback is not refused as busy.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import com.bravonor.lpa.LpaInterface.Companion.lpaLock
import io.reactivex.functions.Consumer

internal class EidSuccessConsumer(private val callback: AsyncCallback<String>) : Consumer<String> {
    override fun accept(t: String) {
        synchronized(lpaLock) {
            lpaBusy = false
        }
        callback.onFinish(t)
    }
}
