/*
 * Error handler at the end of the enable chain. It clears lpaBusy under lpaLock so later
 * operations can start again, and it ignores the throwable.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import com.bravonor.lpa.LpaInterface.Companion.lpaLock
import io.reactivex.functions.Consumer

internal object EnableClearBusyConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        synchronized(lpaLock) {
            lpaBusy = false
        }
    }

}
