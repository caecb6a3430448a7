/*
 * Success handler for the device-info stream that ignores its Unit value.
 */
package com.welrania.server

import io.reactivex.functions.Consumer

internal object DeviceInfoDoneConsumer : Consumer<Unit> {
    override fun accept(t: Unit) {}
}
