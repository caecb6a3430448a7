package com.bravonor.asn1

import com.bravonor.kotlinextension.hexStringToBytes

/**
 * Reads BER-TLV elements one after another from bytes (or their hex text). Constructed elements
 * are read down to their leaves; definite lengths only, as DER has them.
 */
class Asn1Decoder private constructor(private val bytes: ByteArray, private var offset: Int, private val end: Int) {

    constructor(bytes: ByteArray) : this(bytes, 0, bytes.size)

    constructor(hex: String) : this(hex.hexStringToBytes())

    fun hasNextNode(): Boolean = offset < end

    fun nextNode(): Asn1Node {
        val start = offset
        // tag: the low five bits all set mean more tag bytes follow, each with bit 8 set but the last
        var tag = byte(offset++)
        if (tag and 0x1F == 0x1F) {
            do {
                val next = byte(offset++)
                tag = (tag shl 8) or next
            } while (next and 0x80 != 0)
        }
        // length: short form, or 0x81..0x84 followed by that many bytes
        var length = byte(offset++)
        if (length and 0x80 != 0) {
            val count = length and 0x7F
            if (count == 0 || count > 4) {
                throw IllegalArgumentException("unsupported length form at $start")
            }
            length = 0
            repeat(count) { length = (length shl 8) or byte(offset++) }
        }
        val headLength = offset - start
        val valueEnd = offset + length
        if (length < 0 || valueEnd > end) {
            throw IllegalArgumentException("length $length past the end at $start")
        }
        val children = ArrayList<Asn1Node>()
        val firstTagByte = bytes[start].toInt() and 0xFF
        if (firstTagByte and 0x20 != 0) {
            val decoder = Asn1Decoder(bytes, offset, valueEnd)
            while (decoder.hasNextNode()) {
                children.add(decoder.nextNode())
            }
        }
        offset = valueEnd
        return Asn1Node(tag, bytes.copyOfRange(start, valueEnd), headLength, children)
    }

    private fun byte(index: Int): Int {
        if (index >= end) {
            throw IllegalArgumentException("TLV cut short at $index")
        }
        return bytes[index].toInt() and 0xFF
    }
}
