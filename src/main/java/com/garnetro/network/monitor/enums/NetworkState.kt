package com.garnetro.network.monitor.enums

/**
 * The network states a subscriber filters on (NetworkStateReceiverMethod.monitorFilter); the code names none
 * of them yet.
 */
enum class NetworkState
