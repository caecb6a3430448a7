package com.bravonor.lpa.apdu

/**
 * A channel to the eUICC's ISD-R: opened before and closed after each ES10 function.
 */
interface LogicalChannel {
    /** @return 0 when the channel is open, another value is the failure status */
    fun openChannel(): Int

    fun closeChannel(): Boolean

    /** Sends the commands in order and returns the last response. */
    fun transmit(apdus: List<ApduCommand>): ApduResponse

    fun close() {
        closeChannel()
    }
}
