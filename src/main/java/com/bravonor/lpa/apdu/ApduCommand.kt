package com.bravonor.lpa.apdu

import com.bravonor.kotlinextension.toHexStringNoSpace

/**
 * A command APDU (ISO 7816-4): header, then Lc and data when there is data, then Le when one is
 * expected.
 */
class ApduCommand(
        private val cla: Int,
        private val ins: Int,
        private val p1: Int,
        private val p2: Int,
        private val data: ByteArray = byteArrayOf(),
        private val le: Int? = null
) {
    fun toBytes(): ByteArray {
        var bytes = byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())
        if (data.isNotEmpty()) {
            bytes += data.size.toByte()
            bytes += data
        }
        if (le != null) {
            bytes += le.toByte()
        }
        return bytes
    }

    override fun toString(): String = toBytes().toHexStringNoSpace()
}
