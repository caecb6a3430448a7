/*
 * Wraps card commands in an encrypted, HMAC-authenticated exchange over a DataTransmitter. The
 * first send, while keyState is 0, runs establishSession. That exchanges random challenges, builds
 * clientKey and serverKey by mixing halves of both, and stores the card's nonzero key state.
 * sendSecure encrypts each request with AES-CBC under clientKey, appends an HMAC-MD5 of the
 * ciphertext, then checks and decrypts the reply with serverKey. openChannel, closeChannel,
 * transmit and getText prefix their payload with a one-byte tag (0, 1, 2, 3) and check that the
 * decrypted reply starts with it.
 */
package com.bravonor.lpa

import com.bravonor.kotlinextension.hexStringToBytes
import com.bravonor.kotlinextension.nibbleSwap
import com.bravonor.kotlinextension.toHexStringNoSpace
import com.bravonor.lpa.apdu.ApduCommand
import com.bravonor.lpa.apdu.ApduResponse
import com.bravonor.lpa.apdu.LogicalChannel
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 用于与sim卡进行双向认证，可认为是保证发送和接收的数据的安全和保证数据的完整性，防止数据被篡改。
 * 即使数据被截取，没有密钥的情况下也很难进行还原
 */
class SecureChannel(private val dataTransmitter: DataTransmitter): LogicalChannel, TextSource {

    //客户端加密数据的密钥, 由协商的内容生成
    private lateinit var clientKey : SecretKeySpec
    //服务端加密数据的密钥, 由协商的内容生成
    private lateinit var serverKey : SecretKeySpec
    //标记客户端key状态
    private var keyState = 0.toByte()
    //客户端加密数据用的向量
    private val clientIv  = ByteArray(16)
    //服务端加密数据用的向量
    private val serverIv = ByteArray(16)

    /**
     * 先进行加密和校验，然后发送apdu命令，并校验返回数据
     * @param apdu 将要发送的apdu命令
     * @return 返回的数据
     */
    private fun executeApdu(apdu: ApduCommand): ApduResponse {
        LpaInterface.logger.v("executeApdu: $apdu")
        // Tag 2 marks an APDU exchange. A reply with any other first byte is rejected as
        // INSECURE_DATA, and the remaining bytes become the hex response.
        val res = sendSecure(byteArrayOf(2) + apdu.toBytes())
        if (res[0] != 2.toByte()) throw LpaException(LpaError.INSECURE_DATA, "数据异常")
        val data = res.copyOfRange(1, res.size)
        LpaInterface.logger.v("apdu response: \n${data.toHexStringNoSpace()}")
        return ApduResponse(data.toHexStringNoSpace())
    }

    /**
     * Recomputes HMAC-MD5 over data under key and compares it byte for byte with the received tag.
     */
    private fun verifyMac(key: ByteArray, data: ByteArray, macData: ByteArray): Boolean {
        val keySpec = SecretKeySpec(key, "HmacMD5")
        val mac = Mac.getInstance("HmacMD5")
        mac.init(keySpec)
        LpaInterface.logger.v("data = [${data.toHexStringNoSpace()}], macData = [${macData.toHexStringNoSpace()}]")
        val macByte = mac.doFinal(data)
        return macByte != null && macByte.contentEquals(macData)
    }

    /**
     * @param data 发送的数据，其后面会自动添加4个随机byte
     * @return 返回的数据
     */
    private fun sendAndReceive(data: ByteArray): ByteArray {
        // Four random bytes are added to every outgoing frame, and the last four bytes of each
        // reply are dropped, so callers see neither.
        val randomBytes = ByteArray(4)
        val random = SecureRandom()
        random.nextBytes(randomBytes)
        val sendData = data + randomBytes
        // The blocking write runs on the io scheduler. blockingGet waits at most 20 seconds, and
        // any error, timeout included, is replaced by LpaException APDU_TIMEOUT.
        val single = Single.create<ByteArray>{emitter->
            try {
                LpaInterface.logger.d("send data [${sendData.toHexStringNoSpace()}]")
                val response = dataTransmitter.syncWrite(sendData)
                LpaInterface.logger.d("receive data [${response.toHexStringNoSpace()}]")
                emitter.onSuccess(response.copyOf(response.size - 4))
            } catch (e: Exception) {
                LpaInterface.logger.e("send data [${sendData.toHexStringNoSpace()}] failed", e)
            }
        }
            .subscribeOn(Schedulers.io())
            .timeout(20, TimeUnit.SECONDS)
            .onErrorResumeNext(Single.error(LpaException(LpaError.APDU_TIMEOUT, "发收数据超时")))
        return single.blockingGet()
    }

    /**
     * 计算数据的mac校验码
     * @return 校验码
     */
    private fun computeMac(key: ByteArray, data: ByteArray): ByteArray {
        // HMAC-MD5 yields 16 bytes, the tag length that sendSecure and establishSession slice off
        // replies.
        val keySpec = SecretKeySpec(key, "HmacMD5")
        val mac2 = Mac.getInstance("HmacMD5")
        mac2.init(keySpec)
        return mac2.doFinal(data)
    }

    /**
     * 对数据先进行加密，然后计算mac，最后进行发送，将返回的数据进行校验和优解密
     * @return 返回的数据
     */
    private fun sendSecure(data: ByteArray): ByteArray {
        // keyState 0 means no keys have been negotiated, so the first call sets up the session
        // before encrypting.
        if (keyState == 0.toByte()) {
            establishSession()
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        var iv = IvParameterSpec(clientIv)
        cipher.init(Cipher.ENCRYPT_MODE, clientKey, iv)
        //用客户端key加密数据
        val encrypted = cipher.doFinal(data)
        //客户端key的编码
        val keyEncoded = clientKey.encoded
        //用客户端key的编码上加密后的外加密后的数据计算校验码
        val mac = computeMac(keyEncoded, encrypted)
        //发送到sim卡的加密数据
        val sendData = byteArrayOf(keyState) + encrypted + mac
        // The frame sent is the keyState byte, then the ciphertext, then a 16-byte HMAC of the
        // ciphertext keyed with clientKey's bytes.
        val sendBackData = sendAndReceive(sendData)
        // A reply starting with the current keyState is a protected response. Any other first
        // byte, or an empty reply, starts a new session and resends the same plaintext
        // recursively.
        return if (sendBackData.isNotEmpty() && sendBackData[0] == keyState) {
            // The length must be 1 state byte plus whole 16-byte blocks. For example, 49 = 1 + 32
            // ciphertext + 16 MAC passes, and 17 leaves an empty ciphertext.
            if (sendBackData.size < 17 || sendBackData.size % 16 !=  1 ) throw LpaException(LpaError.INSECURE_DATA, "数据异常")
            val respData = sendBackData.copyOfRange(1, sendBackData.size - 16)
            val macData = sendBackData.copyOfRange(sendBackData.size - 16, sendBackData.size)
            //拿服务端key的数据来校验macData
            val serverKeyEncoded = serverKey.encoded
            // The MAC covers only the ciphertext and is keyed with serverKey, mirroring the
            // request side.
            if (!verifyMac(serverKeyEncoded, respData, macData)) {
                throw LpaException(LpaError.INSECURE_DATA, "数据异常")
            }
            iv = IvParameterSpec(serverIv)
            cipher.init(Cipher.DECRYPT_MODE, serverKey, iv)
            cipher.doFinal(respData)
        } else {
            establishSession()
            sendSecure(data)
        }
    }

    /**
     * 客户端与sim卡进行协商
     */
    private fun establishSession() {
        //生成16字节的数据
        val randomBytes = ByteArray(16)
        // The 16 random bytes are the client challenge and also key their own HMAC, so the frame
        // is tag 0, the challenge, then HMAC(challenge, challenge).
        val random = SecureRandom()
        random.nextBytes(randomBytes)
        val clientChallenge = SecretKeySpec(randomBytes, "AES/CBC/PKCS5Padding")
        val mac = computeMac(randomBytes, randomBytes)
        val sendData = byteArrayOf(0) + randomBytes + mac
        val res = sendAndReceive(sendData)
        // The reply holds the new key state, the encrypted server challenge and a 16-byte HMAC
        // keyed with the client challenge. A zero state or a bad MAC aborts. This local keyState
        // shadows the field.
        val keyState = res[0]
        val respData = res.copyOfRange(1, res.size - 16)
        val cmac = res.copyOfRange(res.size - 16, res.size)
        if (keyState == 0.toByte() ||
                !verifyMac(randomBytes, respData, cmac)) {
            throw LpaException(LpaError.INSECURE_DATA, "数据异常")
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val iv = IvParameterSpec(clientIv)
        // The server challenge is decrypted with the client challenge as the AES key and clientIv
        // as the IV.
        cipher.init(Cipher.DECRYPT_MODE, clientChallenge, iv)
        val serverChallenge = cipher.doFinal(respData)
        // clientKey is client bytes 0–7 plus server bytes 8–15, and serverKey is server bytes 0–7
        // plus client bytes 8–15, giving 16 bytes each. A decrypted challenge shorter than 16
        // bytes throws here.
        val clientKey = randomBytes.copyOfRange(0, 8) + serverChallenge.copyOfRange(8, 16)
        this.clientKey = SecretKeySpec(clientKey, "AES/CBC/PKCS5Padding")
        val serverKey = serverChallenge.copyOfRange(0, 8) + randomBytes.copyOfRange(8, 16)
        this.serverKey = SecretKeySpec(serverKey, "AES/CBC/PKCS5Padding")
        // The field is updated only after both keys are set, so a failed negotiation leaves the
        // previous state.
        this.keyState = keyState
    }

    /**
     * 将数据转换为tlv的形式，然后进行数据的加密校验发送。忽略中间返回的错误，只返回最后一次的数据
     * @param apdus 将要发送的apdu命令
     * @return 返回的数据
     */
    override fun transmit(apdus: List<ApduCommand>): ApduResponse {
        // An empty list sends nothing and returns a synthetic 9000 response. Otherwise commands go
        // out in order, an exception stops the loop, and only the last response is returned.
        var res = ApduResponse("9000")
        for (apdu in apdus) {
            res = executeApdu(apdu)
        }
        return res
    }

    override fun getText(): String {
        // Tag 3 requests the text. Any other echoed tag yields an empty string, and one trailing F
        // is removed, for example "123F" becomes "123".
        val res = sendSecure(byteArrayOf(3))
        if (res[0] != 3.toByte()) return ""
        val data = res.copyOfRange(1, res.size)
        return data.nibbleSwap().toHexStringNoSpace().uppercase().removeSuffix("F")
    }

    override fun closeChannel(): Boolean {
        LpaInterface.logger.v("close channel")
        // Sends tag 1 with the same fixed hex payload as openChannel. The result is true only when
        // the reply echoes tag 1.
        val res = sendSecure(byteArrayOf(1) + "A0000005591010FFFFFFFF8900000100".hexStringToBytes())
        return if (res[0] == 1.toByte())
            true
        else
            false
    }

    /**
     * LUI会通过该命令获得一个非0逻辑通道，用于si访问。
     * @return 通道号 0xff为不成功
     */
    override fun openChannel(): Int {
        // Reply byte 0 echoes tag 0 and byte 1 is the channel. If byte 1 is 7, the channel is
        // closed and reopened once and the second reply's channel is used. A failed echo gives
        // 0xff.
        var res = sendSecure(byteArrayOf(0x0) + "A0000005591010FFFFFFFF8900000100".hexStringToBytes())
        val channel: Int
        if (res[0] == 0.toByte()) {
            if (res[1] == 7.toByte()){
                closeChannel()
                res = sendSecure(byteArrayOf(0x0) + "A0000005591010FFFFFFFF8900000100".hexStringToBytes())
                channel = if (res[0] == 0.toByte()) res[1].toInt() else 0xff
            } else {
                channel = res[1].toInt()
            }
        } else {
            channel = 0xff
        }
        LpaInterface.logger.v("open response $channel")
        return channel
    }
}
