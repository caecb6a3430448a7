/*
 * Sends eUICC management commands to a card over a LogicalChannel. Each method builds a tagged
 * ASN.1 request with Asn1Node.Builder, wraps it with ApduCodec.encode, transmits it, decodes the
 * reply with ApduCodec.decode, and turns the status word and ASN.1 body into a result or an
 * LpaException. Each call returns a cold Single, so nothing reaches the card until subscription,
 * and most methods open the channel at the start of their map step and close it once the reply is
 * in. Many methods share one retry rule: a 6985 status becomes SW_CONDITION_NOT_SATISFIED, which
 * makes the chain block on getEuiccChallenge and then resubscribe, running the whole
 * open-send-close cycle again. The companion HexUtil packs ICCID and IMEI digits into the byte
 * form the requests carry.
 */
package com.bravonor.lpa.euicc

import android.text.TextUtils
import com.elvishew.xlog.Logger
import com.bravonor.asn1.Asn1Decoder
import com.bravonor.asn1.Asn1Node
import com.bravonor.kotlinextension.hexStringToBytes
import com.bravonor.kotlinextension.nibbleSwap
import com.bravonor.kotlinextension.toHexStringNoSpace
import com.bravonor.lpa.LpaError
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.apdu.ApduCodec
import com.bravonor.lpa.apdu.LogicalChannel
import com.bravonor.lpa.model.PendingNotification
import com.bravonor.lpa.model.ProfileInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The only state is the shared transmitter and the logger; every method opens and closes this same
 * channel, so a method's card exchange happens only between its own openChannel and close calls.
 */
class EuiccApi(val transmitter: LogicalChannel) : ES10 {
    /**
     * Used only by enableProfile and disableProfile, to log result code 2 before treating it as
     * success.
     */
    private val logger: Logger = LpaInterface.logger

    /**
     * Reads the EID: sends BF3E holding an empty 5C tag list and returns the bytes of the 5A child
     * of the reply as a hex string with no spaces, with no nibbleSwap applied, unlike the ICCID
     * handling elsewhere.
     */
    override fun getEid(): Single<String> = Single.just(Unit)
            .observeOn(Schedulers.single())
            .map {
                run {
                    // A non-zero status from openChannel is raised as INVALID_CARD, which the
                    // retry predicate below does not accept, so the Single fails at once without
                    // another attempt.
                    val status = transmitter.openChannel()
                    if (status != 0) {
                        throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                    }
                }

                // 5C is sent with an empty value, so the request is just the outer BF3E node with
                // this one child.
                val apdu = Asn1Node.Builder(0xBF3E)
                        .addChildAsBytes(0x5C, byteArrayOf())
                        .build().toBytes()
                        .let { ApduCodec.encode(it) }
                // The channel is closed right after the reply is decoded and before any status
                // check, so every outcome below, including a retry, starts again from a closed
                // channel that the next attempt reopens.
                val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                transmitter.close()

                // A status word whose first byte is 90 or 91 counts as success, so 9000 and 91
                // followed by any second byte both go on to be parsed.
                if (arrayOf("90", "91").contains(response.sw1)) {
                    return@map Asn1Decoder(response.data)
                            .nextNode()
                            .getChild(0x5A)
                            .asBytes()
                            .toHexStringNoSpace()
                } else if (response.sw == "6985") { // condition not satisfied
                    // 6985 is the only status mapped to the retryable error; any other status
                    // falls to the generic error with the status word in its message.
                    throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                } else {
                    throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to get eid: sw = ${response.sw}")
                }
            }
            .observeOn(Schedulers.io()) // the retry below waits for getEuiccChallenge, which needs the single thread
            .retry { t ->
                if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                    // request a fresh challenge before retrying
                    getEuiccChallenge().blockingGet()
                    // Returning true resubscribes to the whole chain from Single.just, so
                    // openChannel and BF3E run again; there is no count on attempts, so this
                    // repeats for as long as the card keeps answering 6985.
                    return@retry true
                }
                // Every other error, including INVALID_CARD from openChannel and exceptions thrown
                // while parsing the reply, passes to the subscriber unchanged.
                return@retry false
            }

    /**
     * Sends BF20 with no content and returns the whole reply body converted from hex to bytes,
     * outer tag included, without parsing it.
     */
    override fun getEuiccInfo1(): Single<ByteArray> {
        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val commandBytes = Asn1Node.Builder(0xBF20)
                            .build().toBytes()
                    val apdu = ApduCodec.encode(commandBytes)
                    val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        return@map response.data.hexStringToBytes()
                    } else {
                        // Any status other than 90 or 91 in the first byte fails with
                        // GET_EUICC_CHALLENGE_ERROR; 6985 gets no special mapping and this method
                        // has no retry.
                        throw LpaException(LpaError.GET_EUICC_CHALLENGE_ERROR, "Failed to get euicc challenge")
                    }

                }
    }

    /**
     * Sends BF2E and returns the raw value bytes of the 80 child of the reply. The retry handlers
     * of the other methods call it through blockingGet, and because it observes on
     * Schedulers.single() its exchange runs on that shared thread.
     */
    override fun getEuiccChallenge(): Single<ByteArray> {
        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val commandBytes = Asn1Node.Builder(0xBF2E)
                            .build().toBytes()
                    val apdu = ApduCodec.encode(commandBytes)
                    val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        // nextNode yields the outer reply node, and its 80 child holds the
                        // challenge value that is returned as is.
                        val challenge = Asn1Decoder(response.data)
                                .nextNode()
                                .getChild(0x80)
                                .asBytes()
                        return@map challenge
                    } else {
                        // This method has no retry of its own, so a failed challenge request
                        // surfaces as an error, including inside another method's retry handler
                        // where blockingGet rethrows it.
                        throw LpaException(LpaError.GET_EUICC_CHALLENGE_ERROR, "Failed to get euicc challenge")
                    }

                }

    }

    /**
     * Sends BF28 with the events mask as a bit string under 81 and wraps each child of the reply's
     * A0 sequence in a PendingNotification, keeping the card's order; an empty A0 gives an empty
     * list. There is no observeOn, so the exchange runs on the subscribing thread.
     */
    override fun listNotifications(events: Int): Single<out List<PendingNotification>> {
        return Single.just(Unit)
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val apdu = Asn1Node.Builder(0xBF28)
                            .addChildAsBits(0x81, events)
                            .build().toBytes()
                            .let { ApduCodec.encode(it) }
                    val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        val root = Asn1Decoder(response.data).nextNode()
                        // A reply root that carries an 81 child in place of the list is treated as
                        // a card-side error, whatever its value.
                        if (root.hasChild(0x81)) {
                            throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to list notifications")
                        }

                        val pendingNotifications = ArrayList<PendingNotification>()
                        // A0 is read without a hasChild check, so the reply is expected to contain
                        // it whenever 81 is absent.
                        for (notification in root.getChild(0xA0).getChildren()) {
                            pendingNotifications.add(PendingNotification(notification))
                        }
                        return@map pendingNotifications
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to list notifications: sw = ${response.sw}")
                    }
                }
                .retry { t ->
                    if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                        // request a fresh challenge before retrying
                        getEuiccChallenge().blockingGet()
                        // As in getEid, the whole chain, openChannel included, runs again after
                        // the challenge is fetched.
                        return@retry true
                    }
                    return@retry false
                }
    }

    /**
     * Fetches one notification by sequence number: BF2B wraps an A0 search criterion holding the
     * number as an integer under 80, and only the first child of the reply's A0 list is returned.
     */
    override fun retrieveNotification(seqNumber: Int): Single<PendingNotification> {
        return Single.just(Unit)
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }


                    val apdu = Asn1Node.Builder(0xBF2B)
                            .addChild(Asn1Node.Builder(0xA0)
                                    .addChildAsInteger(0x80, seqNumber))
                            .build().toBytes()
                            .let { ApduCodec.encode(it) }
                    val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        val root = Asn1Decoder(response.data).nextNode()
                        // An 81 child in place of the list marks a card-side error, handled as in
                        // listNotifications.
                        if (root.hasChild(0x81)) {
                            throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to list notifications")
                        }

                        val notifications = root.getChild(0xA0).getChildren()
                        if (notifications.isEmpty()) {
                            throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to retrieve notifications: not found")
                        }

                        // Only index 0 is used; if the card returns more than one entry, the rest
                        // are dropped.
                        return@map PendingNotification(notifications[0])
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to retrieve notifications: sw = ${response.sw}")
                    }
                }
                .retry { t ->
                    if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                        // request a fresh challenge before retrying
                        getEuiccChallenge().blockingGet()
                        return@retry true
                    }
                    return@retry false
                }

    }

    /**
     * Deletes a profile: the ICCID is padded to 20 hex digits with F by padWithF, converted to 10
     * bytes and passed through nibbleSwap before going under 5A of BF33. The 80 result code of the
     * reply is then mapped to success or an error. For example, a 19-digit ICCID gains one F and
     * becomes 10 bytes.
     */
    override fun deleteProfile(iccid: String): Single<Unit> {
        return Single.just(Unit)
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val apdu = Asn1Node.Builder(0xBF33)
                            .addChildAsBytes(0x5A, HexUtil.padWithF(iccid).hexStringToBytes().nibbleSwap())
                            .build().toBytes()
                            .let { ApduCodec.encode(it) }

                    // an IndexOutOfBoundsException while exchanging the command is ignored
                    val response = try {
                        // Returning Unit from the catch reports success to the subscriber without
                        // any status word or result code being read.
                        ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    } catch (e: IndexOutOfBoundsException) {
                        return@map Unit
                    }
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        // The 80 child is the integer result. 0 is success, and 1 is the only code
                        // with its own error type, NO_ICCID. 2, 3 and any other value all become
                        // UNDEFINED_CARD_ERROR with differing messages.
                        val errorCode = Asn1Decoder(response.data).nextNode().getChild(0x80).asInteger()
                        when (errorCode) {
                            0 -> return@map Unit
                            1 -> throw LpaException(LpaError.NO_ICCID, "iccid not found")
                            2 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "profile not in disable state")
                            3 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "disallowed by policy")
                            else -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "undefined error")
                        }
                    } else if (response.sw == "0000") {
                        // A status word of 0000 is also taken as success, with no result code
                        // parsed.
                        return@map Unit
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {

                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to delete profile: sw = ${response.sw}")
                    }
                }
                .retry { t ->
                    if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                        // request a fresh challenge before retrying
                        getEuiccChallenge().blockingGet()
                        return@retry true
                    }
                    return@retry false
                }

    }

    /**
     * Enables a profile: BF31 carries an A0 node with the packed ICCID under 5A, plus a true
     * boolean under 81; the result codes are mapped as below.
     */
    override fun enableProfile(iccid: String): Single<Unit> {
        return Single.just(Unit)
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val apdu = Asn1Node.Builder(0xBF31)
                            .addChild(Asn1Node.Builder(0xA0)
                                    .addChildAsBytes(0x5A, HexUtil.padWithF(iccid).hexStringToBytes().nibbleSwap()))
                            .addChildAsBoolean(0x81, true)
                            .build().toBytes()
                            .let { ApduCodec.encode(it) }

                    // an IndexOutOfBoundsException while exchanging the command is ignored
                    val response = try {
                        ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    } catch (e: IndexOutOfBoundsException) {
                        return@map Unit
                    }
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        val errorCode = Asn1Decoder(response.data).nextNode().getChild(0x80).asInteger()
                        when (errorCode) {
                            0 -> return@map Unit
                            1 -> throw LpaException(LpaError.NO_ICCID, "iccid not found")
                            // Code 2 only logs. The when then yields Unit, which becomes the map
                            // result, so an already enabled profile is reported as success.
                            2 -> logger.i("Profile is already enabled, iccid: $iccid") // 2 => already enabled
                            3 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "disallowed by policy")
                            4 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "wrong profile re enabling")
                            5 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "")
                            else -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "undefined error")
                        }
                    } else if (arrayOf("0000", "6881").contains(response.sw) || response.sw.equals("", true)) {
                        // Besides 90 and 91, the status words 0000 and 6881 and an empty status
                        // word all end as success without a result code being read.
                        return@map Unit
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to enable profile: sw = ${response.sw}")
                    }
                }
                .retry { t ->
                    if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                        // request a fresh challenge before retrying
                        getEuiccChallenge().blockingGet()
                        return@retry true
                    }
                    return@retry false
                }
    }

    /**
     * Sets a nickname: BF29 carries the packed ICCID under 5A and the nickname as a string under
     * 90. It uses Single.create and reports through the emitter, and the reply body is never
     * parsed, so any 90 or 91 status is success.
     */
    override fun setNickname(iccid: String, nickname: String): Single<Unit> {
        return Single.create<Unit> {
            val status = transmitter.openChannel()
            if (status != 0) {
                // A failed openChannel here is reported as UNDEFINED_ERROR, not INVALID_CARD, and
                // the retry below does not accept it.
                it.onError(LpaException(LpaError.UNDEFINED_ERROR, "Failed to open logic channel"))
                return@create
            }

            val commandBytes = Asn1Node.Builder(0xBF29)
                    .addChildAsBytes(0x5A, HexUtil.padWithF(iccid).hexStringToBytes().nibbleSwap())
                    .addChildAsString(0x90, nickname).build()
                    .toBytes()
            val apdu = ApduCodec.encode(commandBytes)
            val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
            transmitter.close()

            when {
                arrayOf("90", "91").contains(response.sw1) -> it.onSuccess(Unit)
                // This branch throws instead of calling onError; Single.create catches exceptions
                // thrown by its block and delivers them as errors, so the retry below still sees
                // SW_CONDITION_NOT_SATISFIED.
                response.sw == "6985" -> throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                else -> it.onError(LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to set nickname, sw = ${response.sw}"))
            }

        }.retry { t ->
            if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                // request a fresh challenge before retrying
                getEuiccChallenge().blockingGet()
                return@retry true
            }
            return@retry false
        }
    }

    /**
     * Builds BF21 from ready-encoded ASN.1 blobs. Each blob is decoded to its first node and added
     * as a child in this order: signed data, signature, hashCc under 04 when given, then the
     * certificate. The whole reply body is returned as bytes.
     */
    override fun prepareDownload(hashCc: ByteArray?,
                                 smdpSigned2: ByteArray,
                                 smdpSignature2: ByteArray,
                                 smdpCertificate: ByteArray): Single<ByteArray> {

        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }
                    val commandBytes = Asn1Node.Builder(0xBF21)
                            .addChild(Asn1Decoder(smdpSigned2).nextNode())
                            .addChild(Asn1Decoder(smdpSignature2).nextNode())
                            .apply {
                                // A null hashCc leaves the 04 child out entirely, so the
                                // certificate directly follows the signature.
                                if (hashCc != null) {
                                    addChildAsBytes(0x04, hashCc)
                                }
                            }
                            .addChild(Asn1Decoder(smdpCertificate).nextNode())
                            .build().toBytes()
                    val response = commandBytes.let { ApduCodec.encode(it) }
                            .let { apdu -> ApduCodec.decode(transmitter, transmitter.transmit(apdu)) }
                    transmitter.close()

                    // Any status outside 90 and 91, 6985 included, fails with
                    // PREPARE_DOWNLOAD_ERROR; this method has no retry.
                    if (!arrayOf("90", "91").contains(response.sw1)) {
                        throw LpaException(LpaError.PREPARE_DOWNLOAD_ERROR, "Failed to prepare download")
                    }
                    val root = Asn1Decoder(response.data).nextNode()
                    // An 81 child in the reply root carries a numeric error code, which goes into
                    // the exception message; otherwise the full reply, outer tag included, is
                    // returned for the caller to parse.
                    if (root.hasChild(0x81)) {
                        throw LpaException(LpaError.PREPARE_DOWNLOAD_ERROR, "Failed to prepare download: status = ${root.getChild(0x81).asInteger()}")
                    }
                    return@map response.data.hexStringToBytes()
                }


    }

    /**
     * Builds BF38 from the four server-supplied blobs, in the order signed data, signature, CI key
     * id, certificate. These are followed by an A0 block holding the matching id under 80 and a
     * device info node derived from the IMEI; the full reply body is returned as bytes.
     */
    override fun authenticateServer(matchingId: String,
                                    imei: String,
                                    serverSigned1: ByteArray,
                                    serverSignature1: ByteArray,
                                    euiccCiPkId: ByteArray,
                                    serverCertificate: ByteArray): Single<ByteArray> {

        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }
                    // packHex fills 8 bytes from the IMEI, two digits per byte with the second
                    // digit in the high nibble. A 15-digit IMEI is padded with 0 to 16 digits,
                    // which fills all 8 bytes exactly.
                    val deviceInfo = ByteArray(8)
                    HexUtil.packHex(imei, deviceInfo)
                    // Only the first 4 packed bytes, which hold the first 8 IMEI digits, are sent
                    // as the 80 value; the remaining 4 bytes of deviceInfo are not used.
                    val tacAllocationAuthorityTagAnd4BytesOfDeviceInfoAsTac = ByteArray(4)
                    System.arraycopy(deviceInfo, 0, tacAllocationAuthorityTagAnd4BytesOfDeviceInfoAsTac, 0, 4)
                    // This builder becomes an A1 child inside deviceInfoNode and holds empty 81
                    // and 85 entries.
                    val euiccInfo2 = Asn1Node.Builder(0xA1)
                            .addChildAsBytes(0x81, byteArrayOf())
                            .addChildAsBytes(0x85, byteArrayOf())

                    // deviceInfoNode is itself tagged A1 and sits inside the A0 block next to the
                    // matching id, so the request nests one A1 inside another.
                    val deviceInfoNode = Asn1Node.Builder(0xA1)
                            .addChildAsBytes(0x80, tacAllocationAuthorityTagAnd4BytesOfDeviceInfoAsTac)
                            .addChild(euiccInfo2)

                    // Each blob passed in is expected to be a complete ASN.1 element; only the
                    // first node decoded from each is kept.
                    val commandBytes = Asn1Node.Builder(0xBF38)
                            .addChild(Asn1Decoder(serverSigned1).nextNode())
                            .addChild(Asn1Decoder(serverSignature1).nextNode())
                            .addChild(Asn1Decoder(euiccCiPkId).nextNode())
                            .addChild(Asn1Decoder(serverCertificate).nextNode())
                            .addChild(Asn1Node.Builder(0xA0)
                                    .addChildAsString(0x80, matchingId)
                                    .addChild(deviceInfoNode))
                            .build().toBytes()
                    val response = commandBytes.let { ApduCodec.encode(it) }
                            .let { apdu -> ApduCodec.decode(transmitter, transmitter.transmit(apdu)) }
                    transmitter.close()

                    // A status outside 90 and 91, 6985 included, fails with
                    // AUTHENTICATE_SERVER_ERROR and is not retried; an 81 child in the reply root
                    // carries a numeric failure code.
                    if (!arrayOf("90", "91").contains(response.sw1)) {
                        throw LpaException(LpaError.AUTHENTICATE_SERVER_ERROR, "Failed to authenticate server: sw ${response.sw}")
                    }
                    val root = Asn1Decoder(response.data).nextNode()
                    if (root.hasChild(0x81)) {
                        throw LpaException(LpaError.AUTHENTICATE_SERVER_ERROR, "Failed to authenticate server: status = ${root.getChild(0x81).asInteger()}")
                    }
                    return@map response.data.hexStringToBytes()
                }


    }

    /**
     * Feeds a bound profile package to the card as a series of commands on one open channel, in a
     * fixed order: the root head plus BF23, the whole A0 node, the A1 head, each 88 under A1, the
     * whole A2 node when present, the A3 head, then each 86 under A3. The first reply with a body
     * ends the run and that body is returned. A status outside 90 and 91 at any step closes the
     * channel and fails with a message naming the step.
     */
    override fun loadBoundProfilePackage(boundProfilePackage: ByteArray): Single<ByteArray> {
        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    // The channel stays open across all the commands below; each error path closes
                    // it before throwing, and doOnSuccess closes it after a result.
                    val status = transmitter.openChannel()
                    if (status != 0) {
                        throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                    }

                    // Only A2 is checked with hasChild; BF23, A0, A1 and A3 are read directly, and
                    // the 88 and 86 child lists are collected before anything is sent.
                    val rootNode = Asn1Decoder(boundProfilePackage).nextNode()
                    val initialiseSecureChannelRequest = rootNode.getChild(0xBF23)
                    val sequenceOf87 = rootNode.getChild(0xA0)
                    val sequenceOf88 = rootNode.getChild(0xA1)
                    val sequenceOf88Children = sequenceOf88.getChildren(0x88)
                    val sequenceOf86 = rootNode.getChild(0xA3)
                    val sequenceOf86Children = sequenceOf86.getChildren(0x86)

                    // The hex from the root's getHeadAsHex is prefixed to the full BF23 node, so
                    // the first command carries the start of the outer package together with the
                    // secure channel request.
                    val apdu = rootNode.getHeadAsHex()
                            .plus(initialiseSecureChannelRequest.toHex())
                            .hexStringToBytes()
                            .let { ApduCodec.encode(it) }

                    var response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    if (!arrayOf("90", "91").contains(response.sw1)) {
                        transmitter.close()
                        throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (initialiseSecureChannelRequest): sw = ${response.sw}")
                    } else if (response.data.isEmpty()) {

                        // The run continues only while replies have no body; a non-empty body
                        // after the first command skips all later steps and falls through to the
                        // final return.
                        sequenceOf87.toBytes()
                                .let { ApduCodec.encode(it) }
                                .apply { response = ApduCodec.decode(transmitter, transmitter.transmit(this)) }

                        if (!arrayOf("90", "91").contains(response.sw1)) {
                            transmitter.close()
                            throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (firstSequenceOf87): sw = ${response.sw}")
                        } else if (response.data.isEmpty()) {

                            // Only the head of A1 is sent here; its 88 children follow, one
                            // command each.
                            sequenceOf88.getHeadAsHex()
                                    .hexStringToBytes()
                                    .let { ApduCodec.encode(it) }
                                    .apply { response = ApduCodec.decode(transmitter, transmitter.transmit(this)) }

                            if (!arrayOf("90", "91").contains(response.sw1)) {
                                transmitter.close()
                                throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (sequenceOf88 head): sw = ${response.sw}")
                            } else if (response.data.isEmpty()) {

                                for (child88 in sequenceOf88Children) {
                                    child88.toBytes()
                                            .let { ApduCodec.encode(it) }
                                            .apply { response = ApduCodec.decode(transmitter, transmitter.transmit(this)) }

                                    if (!arrayOf("90", "91").contains(response.sw1)) {
                                        transmitter.close()
                                        throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (88 seq): sw = ${response.sw}")
                                    }

                                    // A body arriving during the 88 loop is taken as the result,
                                    // and the remaining 88, A2, A3 and 86 parts are not sent.
                                    if (response.data.isNotEmpty()) {
                                        return@map response.data.hexStringToBytes()
                                    }
                                }
                                // A2 is sent whole, as A0 is, and only when the package contains
                                // it.
                                if (rootNode.hasChild(0xA2)) {
                                    val secondSequenceOf87 = rootNode.getChild(0xA2)

                                    secondSequenceOf87.toBytes()
                                            .let { ApduCodec.encode(it) }
                                            .apply { response = ApduCodec.decode(transmitter, transmitter.transmit(this)) }
                                    if (!arrayOf("90", "91").contains(response.sw1)) {
                                        transmitter.close()
                                        throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (secondSequenceOf87): sw = ${response.sw}")
                                    } else if (response.data.isNotEmpty()) {
                                        return@map response.data.hexStringToBytes()
                                    }
                                }

                                // The A3 head goes next; a non-empty reply here skips the 86 loop
                                // and reaches the final return.
                                sequenceOf86.getHeadAsHex()
                                        .hexStringToBytes()
                                        .let { ApduCodec.encode(it) }
                                        .apply { response = ApduCodec.decode(transmitter, transmitter.transmit(this)) }
                                if (!arrayOf("90", "91").contains(response.sw1)) {
                                    transmitter.close()
                                    throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (sequenceOf86 head): sw = ${response.sw}")
                                } else if (response.data.isEmpty()) {
                                    // Each 86 child is one command, and the first reply with a
                                    // body is the result.
                                    for (child86 in sequenceOf86Children) {
                                        child86.toBytes()
                                                .let { ApduCodec.encode(it) }
                                                .apply { response = ApduCodec.decode(transmitter, transmitter.transmit(this)) }
                                        if (!arrayOf("90", "91").contains(response.sw1)) {
                                            transmitter.close()
                                            throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "Failed to load bound profile package (86 seq): sw = ${response.sw}")
                                        } else if (response.data.isNotEmpty()) {
                                            return@map response.data.hexStringToBytes()
                                        }
                                    }

                                    // Reaching this point means every 86 child was sent and each
                                    // reply was empty, so no install result came back; this is
                                    // raised as an error.
                                    transmitter.close()
                                    throw LpaException(LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR, "No install result returned")
                                }
                            }
                        }
                    }
                    // Reached when the first command, the A0 node or a head step returned a body;
                    // doOnSuccess below closes the channel for this path and for the early
                    // returns.
                    return@map response.data.hexStringToBytes()
                }
                .doOnSuccess { transmitter.close() }
    }

    /**
     * Has the same layout as enableProfile but uses command BF32: an A0 node with the ICCID under
     * 5A, 81 set to true, and the same status word handling. There is no case for code 4, so it
     * falls to the undefined error.
     */
    override fun disableProfile(iccid: String): Single<Unit> {
        return Single.just(Unit)
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val apdu = Asn1Node.Builder(0xBF32)
                            .addChild(Asn1Node.Builder(0xA0)
                                    .addChildAsBytes(0x5A, HexUtil.padWithF(iccid).hexStringToBytes().nibbleSwap()))
                            .addChildAsBoolean(0x81, true)
                            .build().toBytes()
                            .let { ApduCodec.encode(it) }

                    // an IndexOutOfBoundsException while exchanging the command is ignored
                    val response = try {
                        ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    } catch (e: IndexOutOfBoundsException) {
                        return@map Unit
                    }
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        // 0, 1 and 3 are handled as in deleteProfile, but 2 means already disabled
                        // and is accepted after logging.
                        val errorCode = Asn1Decoder(response.data).nextNode().getChild(0x80).asInteger()
                        when (errorCode) {
                            0 -> return@map Unit
                            1 -> throw LpaException(LpaError.NO_ICCID, "iccid not found")
                            2 -> logger.i("Profile is already disabled, iccid: $iccid") // 2 => already disabled
                            3 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "disallowed by policy")
                            5 -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "")
                            else -> throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "undefined error")
                        }
                    } else if (arrayOf("0000", "6881").contains(response.sw) || response.sw.equals("", true)) {
                        return@map Unit
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to disable profile: sw = ${response.sw}")
                    }

                }.retry { t ->
                    if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                        // request a fresh challenge before retrying
                        getEuiccChallenge().blockingGet()
                        return@retry true
                    }
                    return@retry false
                }

    }

    /**
     * Sends BF2D with an empty 5C tag list and maps each E3 entry under the reply's A0 into a
     * ProfileInfo, keeping the card's order.
     */
    override fun getProfileInfoList(): Single<out List<ProfileInfo>> {
        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val builder = Asn1Node.Builder(0xBF2D)
                            .addChildAsBytes(0x5C, byteArrayOf())
                    val commandBytes = builder.build().toBytes()
                    val apdu = ApduCodec.encode(commandBytes)

                    val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        return@map Asn1Decoder(response.data)
                                .nextNode()
                                .getChild(0xA0)
                                .getChildren(0xE3)
                                .map {
                                    // Decoded with the same nibbleSwap used when sending ICCIDs,
                                    // and no padding is stripped here, so any F digits stored on
                                    // the card stay in the returned string.
                                    val iccid = it.getChild(0x5A).asBytes().nibbleSwap().toHexStringNoSpace()
                                    // 9F70 is read without a check; 92, 90 and 91 are optional and
                                    // default to an empty string.
                                    val state = it.getChild(0x9F70).asInteger()
                                    val name = if (it.hasChild(0x92)) it.getChild(0x92).asString() else ""
                                    val nickname = if (it.hasChild(0x90)) it.getChild(0x90).asString() else ""
                                    val providerName = if (it.hasChild(0x91)) it.getChild(0x91).asString() else ""
                                    ProfileInfo(iccid, state, name, nickname, providerName)
                                }
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to get profiles info: sw = ${response.sw}")
                    }
                }.observeOn(Schedulers.io()) // the retry below waits for getEuiccChallenge, which needs the single thread
                .retry { t ->
                    if (t is LpaException && t.error == LpaError.SW_CONDITION_NOT_SATISFIED) {
                        // request a fresh challenge before retrying
                        getEuiccChallenge().blockingGet()
                        return@retry true
                    }
                    return@retry false
                }
    }

    /**
     * Sends BF30 with the sequence number under 80 and accepts result values 0 and 1. It has no
     * retry, so 6985 reaches the caller as SW_CONDITION_NOT_SATISFIED.
     */
    override fun removeNotification(notification: PendingNotification): Single<Unit> {
        return Single.just(Unit)
                .observeOn(Schedulers.single())
                .map {
                    run {
                        val status = transmitter.openChannel()
                        if (status != 0) {
                            throw LpaException(LpaError.INVALID_CARD, "Failed to openChannel: status = $status")
                        }
                    }

                    val commandBytes = Asn1Node.Builder(0xBF30)
                            .addChildAsInteger(0x80, notification.seqNumber).build().toBytes()
                    val apdu = ApduCodec.encode(commandBytes)

                    val response = ApduCodec.decode(transmitter, transmitter.transmit(apdu))
                    transmitter.close()

                    if (arrayOf("90", "91").contains(response.sw1)) {
                        val status = Asn1Decoder(response.data)
                                .nextNode()
                                .getChild(0x80)
                                .asInteger()
                        // Values 0 and 1 both count as success; a negative value or anything from
                        // 2 up fails.
                        if (status < 0 || 1 < status) {
                            throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to list notifications")
                        }
                        return@map Unit
                    } else if (response.sw == "6985") { // condition not satisfied
                        throw LpaException(LpaError.SW_CONDITION_NOT_SATISFIED, "condition not satisfied")
                    } else {
                        throw LpaException(LpaError.UNDEFINED_CARD_ERROR, "Failed to list notifications: sw = ${response.sw}")
                    }

                }
    }

    /**
     * Helpers for turning digit strings into request bytes; as a named companion, they are called
     * as HexUtil.padWithF and HexUtil.packHex from the instance methods.
     */
    companion object HexUtil {

        /**
         * Maps one hex digit of either case to 0 through 15; for 'c' the expression works out to
         * ('c' - 'a') + 10 = 12. Any other character becomes 0 without an error, so packHex never
         * fails on non-hex input.
         */
        private fun hexDigitValue(ch: Char): Byte = when (ch) {
            in '0'..'9' -> (ch - '0').toByte()
            in 'a'..'f' -> ('a' + (ch - 'a') - 'a' + 10).toByte()
            in 'A'..'F' -> ('A' + (ch - 'A') - 'A' + 10).toByte()
            else -> 0
        }

        /**
         * Pads a non-empty string to 20 characters with F; for example, 18 digits gain FF. An
         * empty string, or one already 20 or more characters long, is returned unchanged.
         */
        private fun padWithF(hexStr: String): String {
            var str = hexStr

            if (!TextUtils.isEmpty(str) && str.length < 20) {
                val sb = StringBuilder()
                // setLength fills the new builder with NUL characters, which the next line turns
                // into F.
                sb.setLength(20 - str.length)
                str += sb.toString().replace('\u0000', 'F')
            }

            return str
        }

        /**
         * Packs hex digits into buf two per byte, the first digit in the low nibble and the second
         * in the high, so "35" becomes 0x53. An odd-length input gets a trailing 0, and bytes
         * beyond the input keep whatever buf held before.
         */
        private fun packHex(str: String, buf: ByteArray) {
            var hexStr = str

            if (hexStr.length % 2 != 0) {
                hexStr += "0"
            }
            // len caps the digits read at twice the buffer size, so longer input is cut off and at
            // most buf.size bytes are written.
            val len = Math.min(buf.size * 2, hexStr.length)
            var i = 0
            var j = 0
            while (i + 1 < len) {
                buf[j] = (hexDigitValue(hexStr[i + 1]).toInt() shl 4 or hexDigitValue(hexStr[i]).toInt()).toByte()
                i += 2
                j++
            }
        }
    }
}
