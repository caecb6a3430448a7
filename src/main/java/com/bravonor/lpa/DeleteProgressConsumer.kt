/*
 * Reports step 1 of 2 once deletion succeeds. It leaves lpaBusy set because notification
 * processing still follows.
 */
package com.bravonor.lpa

import io.reactivex.functions.Consumer

internal class DeleteProgressConsumer(private val callback: AsyncCallback<Void>) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        callback.onProgress(1, 2, "deleted")
    }
}
