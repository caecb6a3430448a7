/*
 * Reports step 1 of 2 once the profile is disabled. It leaves lpaBusy set because notification
 * processing still follows.
 */
package com.bravonor.lpa

import io.reactivex.functions.Consumer

internal class DisableProgressConsumer(private val callback: AsyncCallback<Void>) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        callback.onProgress(1, 2, "disabled")
    }
}
