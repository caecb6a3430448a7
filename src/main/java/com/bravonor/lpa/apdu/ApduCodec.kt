package com.bravonor.lpa.apdu

/**
 * Wraps an ES10 command in STORE DATA APDUs and collects the whole response (GSMA SGP.22 5.7.2).
 */
object ApduCodec {
    private const val CLA_STORE_DATA = 0x80
    private const val INS_STORE_DATA = 0xE2
    private const val P1_MORE_BLOCKS = 0x11
    private const val P1_LAST_BLOCK = 0x91
    private const val MAX_BLOCK = 255

    /**
     * Splits the command into blocks of at most 255 bytes, numbered in P2 from 0; P1 marks the
     * last block.
     */
    fun encode(command: ByteArray): List<ApduCommand> {
        val apdus = ArrayList<ApduCommand>()
        var offset = 0
        var block = 0
        do {
            val end = minOf(offset + MAX_BLOCK, command.size)
            val p1 = if (end == command.size) P1_LAST_BLOCK else P1_MORE_BLOCKS
            apdus.add(ApduCommand(CLA_STORE_DATA, INS_STORE_DATA, p1, block, command.copyOfRange(offset, end)))
            offset = end
            block++
        } while (offset < command.size)
        return apdus
    }

    /**
     * While the card answers 61xx (xx more bytes waiting), fetches them with GET RESPONSE and
     * appends them; returns all the data with the last status word.
     */
    fun decode(channel: LogicalChannel, response: ApduResponse): ApduResponse {
        var data = response.data
        var last = response
        while (last.sw1 == "61") {
            last = channel.transmit(listOf(ApduCommand(0x00, 0xC0, 0x00, 0x00, le = last.sw2.toInt(16))))
            data += last.data
        }
        return ApduResponse(data + last.sw)
    }
}
