/*
 * Success handler for setNickname. It clears lpaBusy, then finishes the callback with null.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import io.reactivex.functions.Consumer

internal class NicknameSuccessConsumer(private val callback: AsyncCallback<Void>) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        lpaBusy = false
        callback.onFinish(null)
    }
}
