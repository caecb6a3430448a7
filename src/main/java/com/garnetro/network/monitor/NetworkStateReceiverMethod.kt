/*
 * Holds a receiver object, a reflective Method and an optional array of NetworkState values, each
 * readable and replaceable through plain getters and setters. All three start null unless passed
 * to the constructor.
 */
package com.garnetro.network.monitor

import com.garnetro.network.monitor.enums.NetworkState
import java.lang.reflect.Method

class NetworkStateReceiverMethod(
    private var any: Any? = null,
    private var method: Method? = null,
    private var monitorFilter: Array<NetworkState>? = null
) {

    fun getAny(): Any? {
        return any
    }

    fun setAny(any: Any?) {
        this.any = any
    }

    fun getMethod(): Method? {
        return method
    }

    fun setMethod(method: Method?) {
        this.method = method
    }

    fun getMonitorFilter(): Array<NetworkState>? {
        return monitorFilter
    }

    fun setMonitorFilter(monitorFilter: Array<NetworkState>?) {
        this.monitorFilter = monitorFilter
    }
}
