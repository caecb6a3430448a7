package com.bravonor.asn1

import com.bravonor.kotlinextension.toHexStringNoSpace
import java.math.BigInteger

/**
 * One BER-TLV element as the eUICC and the SM-DP+ exchange them (GSMA SGP.22 uses DER): its tag,
 * its encoding, and for a constructed tag (bit 6 of the first tag byte set) its children.
 * A decoded node keeps the bytes it was read from, so toBytes() gives them back unchanged.
 */
class Asn1Node internal constructor(
        private val tag: Int,
        private val encoded: ByteArray,
        private val headLength: Int,
        private val children: List<Asn1Node>
) {

    fun getTag(): Int = tag

    fun getChildren(): List<Asn1Node> = children

    fun getChildren(tag: Int): List<Asn1Node> = children.filter { it.tag == tag }

    /**
     * Follows the tags one level each, e.g. getChild(0xBF27, 0xBF2F, 0x5A); the first child with
     * the tag is taken at every level.
     */
    fun getChild(vararg tags: Int): Asn1Node {
        var node = this
        for (childTag in tags) {
            node = node.children.firstOrNull { it.tag == childTag }
                    ?: throw NoSuchElementException("no tag ${childTag.toBytes().toHexStringNoSpace()} in ${node.tag.toBytes().toHexStringNoSpace()}")
        }
        return node
    }

    fun hasChild(vararg tags: Int): Boolean {
        var node = this
        for (childTag in tags) {
            node = node.children.firstOrNull { it.tag == childTag } ?: return false
        }
        return true
    }

    /** The value bytes, without tag and length. */
    fun asBytes(): ByteArray = encoded.copyOfRange(headLength, encoded.size)

    /** The value as a signed big-endian (two's complement) INTEGER. */
    fun asInteger(): Int = if (encoded.size == headLength) 0 else BigInteger(asBytes()).toInt()

    fun asString(): String = String(asBytes(), Charsets.UTF_8)

    /** The whole element: tag, length and value. */
    fun toBytes(): ByteArray = encoded.copyOf()

    fun toHex(): String = encoded.toHexStringNoSpace()

    /** Only the tag and length, e.g. "BF3682012C" for a BF36 holding 300 bytes. */
    fun getHeadAsHex(): String = encoded.copyOfRange(0, headLength).toHexStringNoSpace()

    override fun toString(): String = toHex()

    /**
     * Builds a constructed element child by child, e.g. Builder(0xBF2D).addChildAsBytes(0x5C, byteArrayOf()).
     */
    class Builder(private val tag: Int) {
        private val children = ArrayList<Asn1Node>()

        fun addChild(node: Asn1Node): Builder {
            children.add(node)
            return this
        }

        fun addChild(builder: Builder): Builder = addChild(builder.build())

        fun addChildAsBytes(tag: Int, value: ByteArray): Builder = addChild(create(tag, value, emptyList()))

        fun addChildAsString(tag: Int, value: String): Builder = addChildAsBytes(tag, value.toByteArray(Charsets.UTF_8))

        fun addChildAsInteger(tag: Int, value: Int): Builder = addChildAsBytes(tag, BigInteger.valueOf(value.toLong()).toByteArray())

        fun addChildAsBoolean(tag: Int, value: Boolean): Builder = addChildAsBytes(tag, byteArrayOf(if (value) 0xFF.toByte() else 0))

        /**
         * A BIT STRING of named bits: bit i of [bits] (value 1 shl i) is named bit i, the first bit
         * of the string. Trailing zero bits are left out, e.g. 15 gives 04 F0 and 2 gives 06 40.
         */
        fun addChildAsBits(tag: Int, bits: Int): Builder {
            val bitCount = 32 - Integer.numberOfLeadingZeros(bits)
            val value = ByteArray(1 + (bitCount + 7) / 8)
            value[0] = ((8 - bitCount % 8) % 8).toByte()
            for (i in 0 until bitCount) {
                if (bits and (1 shl i) != 0) {
                    value[1 + i / 8] = (value[1 + i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
                }
            }
            return addChildAsBytes(tag, value)
        }

        fun build(): Asn1Node {
            val value = children.fold(ByteArray(0)) { acc, child -> acc + child.encoded }
            return create(tag, value, children.toList())
        }
    }

    companion object {
        internal fun create(tag: Int, value: ByteArray, children: List<Asn1Node>): Asn1Node {
            val head = tag.toBytes() + lengthBytes(value.size)
            return Asn1Node(tag, head + value, head.size, children)
        }

        /** DER length: one byte below 128, else 81 xx, 82 xx xx ... */
        private fun lengthBytes(length: Int): ByteArray {
            if (length < 0x80) {
                return byteArrayOf(length.toByte())
            }
            val bytes = length.toBytes()
            return byteArrayOf((0x80 or bytes.size).toByte()) + bytes
        }
    }
}

/**
 * The tag (or length) number as its big-endian bytes without leading zeros, e.g. 0xBF2F gives BF 2F.
 */
fun Int.toBytes(): ByteArray {
    val size = maxOf(1, (32 - Integer.numberOfLeadingZeros(this) + 7) / 8)
    return ByteArray(size) { i -> (this ushr (8 * (size - 1 - i))).toByte() }
}
