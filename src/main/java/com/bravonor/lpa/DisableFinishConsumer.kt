/*
 * Success handler at the end of the disable chain. It clears lpaBusy under lpaLock before
 * reporting step 2 of 2 and finishing with null, so a new call made from the callback is not
 * refused as busy.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import com.bravonor.lpa.LpaInterface.Companion.lpaLock
import io.reactivex.functions.Consumer

internal class DisableFinishConsumer(private val callback: AsyncCallback<Void>) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        synchronized(lpaLock) {
            lpaBusy = false
        }
        callback.onProgress(2, 2, "notification sent")
        callback.onFinish(null)
    }
}
