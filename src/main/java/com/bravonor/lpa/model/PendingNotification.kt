package com.bravonor.lpa.model

import com.bravonor.asn1.Asn1Node

/**
 * A notification the eUICC keeps for an SM-DP+ (SGP.22 5.7.9/5.7.10): either its
 * NotificationMetadata (BF2F) from a list, or the whole notification - a ProfileInstallationResult
 * (BF37) or an OtherSignedNotification (30) - whose bytes are sent as they are.
 */
class PendingNotification(node: Asn1Node) {
    val notificationBytes: ByteArray = node.toBytes()

    private val metadata: Asn1Node = when (node.getTag()) {
        0xBF37 -> node.getChild(0xBF27, 0xBF2F)
        0x30 -> node.getChild(0xBF2F)
        else -> node
    }

    val seqNumber: Int = metadata.getChild(0x80).asInteger()

    /** notificationAddress: the SM-DP+ host (and port) to send the notification to */
    val smdpAddress: String = metadata.getChild(0x0C).asString()
}
