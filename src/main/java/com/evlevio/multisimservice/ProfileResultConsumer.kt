/*
 * Wraps a MultiSimCallback as an RxJava consumer that passes each emitted MultiSimDeviceInfo to
 * onDeviceInfo unchanged.
 */
package com.evlevio.multisimservice

import com.evlevio.multisimservice.model.MultiSimCallback
import com.evlevio.multisimservice.model.MultiSimDeviceInfo

import io.reactivex.functions.Consumer

class ProfileResultConsumer(private val callback: MultiSimCallback): Consumer<MultiSimDeviceInfo> {

    override fun accept(t: MultiSimDeviceInfo?) {
        callback.onDeviceInfo(t)
    }
}
