/*
 * Blocking transport that sends raw bytes and returns the reply bytes.
 */
package com.bravonor.lpa

interface DataTransmitter {
    fun syncWrite(data: ByteArray): ByteArray
}
