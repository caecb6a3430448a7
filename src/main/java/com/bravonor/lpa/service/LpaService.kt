/*
 * Bound Android service that sits between an eUICC card and an ES9+ SM-DP+ server. The simple
 * profile operations pass straight through to EuiccApi, while downloadProfile and
 * processNotifications run multi-step exchanges between the card and the server. euiccCard and
 * deviceInfoProvider are lateinit, so they must be assigned before any member that reads them is
 * used. downloadProfile runs one Rx chain that moves between io threads for HTTP and the single
 * scheduler for card calls; its steps share state through local vars captured by the lambdas. It
 * reports progress, success and errors only through local broadcasts.
 */
package com.bravonor.lpa.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elvishew.xlog.LogUtils
import com.bravonor.asn1.Asn1Decoder
import com.bravonor.asn1.toBytes
import com.bravonor.kotlinextension.hexStringToBytes
import com.bravonor.kotlinextension.nibbleSwap
import com.bravonor.kotlinextension.toHexStringNoSpace
import com.bravonor.lpa.LpaError
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.TextSource
import com.bravonor.lpa.toBase64
import com.bravonor.lpa.euicc.EuiccApi
import com.bravonor.lpa.model.PendingNotification
import com.bravonor.lpa.model.ProfileInfo
import com.bravonor.lpa.net.es9.AuthenticateClient
import com.bravonor.lpa.net.es9.Es9PlusService
import com.bravonor.lpa.net.es9.GetBoundProfilePackage
import com.bravonor.lpa.net.es9.GsmaHeaderInterceptor
import com.bravonor.lpa.net.es9.HandleNotification
import com.bravonor.lpa.net.es9.InitiateAuthentication
import com.bravonor.lpa.ui.ConfirmCodeDialogActivity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Suppresses the warning raised where the error handler in downloadProfile declares code again
 * inside its lambda, shadowing the outer code.
 */
@Suppress("NAME_SHADOWING")
class LpaService : Service() {
    /**
     * One binder instance is returned to every bind, and it hands back this service object itself,
     * the local-binding pattern for clients in the same process.
     */
    private val localBinder = LocalBinder()

    /**
     * Neither property is set anywhere in this class; reading one before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var euiccCard: EuiccApi
    lateinit var deviceInfoProvider: TextSource

    val eid: Single<String>
        get() = euiccCard.eid

    /**
     * Lists pending notifications matching events, then for each one retrieves it from the card,
     * posts it to that notification's own SM-DP+ address, and removes it from the card only when
     * the HTTP response is successful. The calls inside map block with blockingGet, so all the
     * work runs on whatever thread subscribes.
     */
    fun processNotifications(events: Int): Single<Unit> {
        // The client is created once and reused for every notification in the list.
        val service = createEs9Client("http://a.b.c")

        val resultList = euiccCard.listNotifications(events)
                .map { list ->
                    for (item in list) {
                        try {
                            LpaInterface.logger.d("retrieveNotification")
                            // Blocks until the card returns the full notification for this
                            // sequence number.
                            val pendingNotification = euiccCard.retrieveNotification(item.seqNumber).blockingGet()

                            LpaInterface.logger.d("handleNotification")
                            // The URL is built from the notification's SM-DP+ address with the
                            // same port rewrite used for activation codes, and the notification
                            // bytes are sent Base64-encoded.
                            val response = service.handleNotification(
                                    "https://${pendingNotification.smdpAddress.replace(TEST_DP_0_PORT, TEST_DP_1_PORT)}/gsma/rsp2/es9plus/handleNotification",
                                    HandleNotification.Request(
                                            pendingNotification.notificationBytes.toBase64()
                                    )
                            ).blockingGet()

                            // A non-2xx response leaves the notification on the card.
                            if (response.isSuccessful) {
                                LpaInterface.logger.d("removeNotificationFromList")
                                euiccCard.removeNotification(pendingNotification).blockingGet()
                            }
                        } catch (e: Exception) {
                            // An LpaException is rethrown and ends the whole Single with that
                            // error; any other exception only skips this item and is logged with
                            // the item's raw bytes.
                            if (e is LpaException) {
                                throw e
                            }

                            LpaInterface.logger.d("process notification failed\n" + item.notificationBytes.toHexStringNoSpace(), e)
                        }
                    }
                }

        return resultList
    }

    fun setProfileNickname(iccid: String, nickname: String): Single<Unit> {
        return euiccCard.setNickname(iccid, nickname)
    }

    val imei: String
        get() {
            // Read fresh from deviceInfoProvider on every access; downloadProfile passes this
            // value to authenticateServer.
            val imei = deviceInfoProvider.text
            LpaInterface.logger.i("imei: $imei")
            return imei
        }

    val profiles: Single<out List<ProfileInfo>>
        get() = euiccCard.profileInfoList

    /**
     * 解析激活码并下载 Profile,进度、结果和错误通过本地广播发出
     *
     * @param activationCode 激活码
     */
    fun downloadProfile(activationCode: String) {
        // Splitting "1$host$ABC" on "$" gives ["1", "host", "ABC"]: version, SM-DP+ address and
        // matching ID.
        val parts = activationCode.split("$")

        // check "1" $ SMDP+SERVER_ADDRESS $ MATCHING_ID [$ ...] [$ CC_REQUIRED_FLAG]
        val code = parts[0]
        val size = parts.size
        // split always returns at least one element, so parts[0] exists even for an empty code,
        // which then fails the version check. Rejection is reported by broadcast, not by
        // exception.
        if (3 > size || 5 < size || code != "1") {
            broadcastError(LpaError.INVALID_AC.code, "Activation Code格式错误")
            return
        }

        // The host and port of one test server is replaced by another port; the result is used
        // both for the HTTP client and for the address sent in InitiateAuthentication.
        val smdpAddress = parts[1].replace(TEST_DP_0_PORT, TEST_DP_1_PORT)
        val matchingId = parts[2]
        // Every ES9+ call in the chain goes through this client, so all of them target the
        // rewritten address.
        val service = createEs9Client("https://$smdpAddress/")
        if (parts.size > 3) {
            val fourthPart = parts[3]
        }
        // Three or four parts need no confirmation code. Five parts need one only if the last part
        // is exactly "1", so "1$host$ABC$x$1" asks for a code while "1$host$ABC$x$0" is rejected.
        val requireConfirmationCode = when (parts.size) {
            5 -> {
                if (parts[4] != "1") {
                    broadcastError(LpaError.INVALID_AC.code, "Invalid activation code: wrong ccRequireFlag")
                    return
                }
                true
            }

            else -> false
        }

        // Filled in by earlier steps and read by later ones; this works because each flatMap
        // starts only after the previous step has emitted.
        var euiccChallenge = byteArrayOf()
        var transactionId = ""
        var iccid = ""
        broadcastProgress("预备下载", 0, 10)
        // Progress 0 is sent immediately on the calling thread, and the first card call follows
        // after a five-second delay.
        Single.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    broadcastProgress("GetEuiccChallenge", 1, 10)
                    euiccCard.euiccChallenge
                }
                .flatMap { challenge ->
                    broadcastProgress("GetEuiccInfo1", 2, 10)
                    // Kept for InitiateAuthentication, which sends the challenge and EuiccInfo1
                    // together in one request.
                    euiccChallenge = challenge
                    euiccCard.euiccInfo1
                }
                .observeOn(Schedulers.io())
                .flatMap { euiccInfo1Bytes ->
                    broadcastProgress("InitiateAuthentication", 3, 10)
                    service.initiateAuthentication(
                            InitiateAuthentication.Request(
                                    euiccChallenge.toBase64(),
                                    euiccInfo1Bytes.toBase64(),
                                    smdpAddress
                            )
                    )
                }
                .observeOn(Schedulers.single())
                .flatMap { response: InitiateAuthentication.Response ->
                    if (response.header?.functionExecutionStatus?.status != "Executed-Success") {
                        // Reached for any status other than Executed-Success, including a missing
                        // header; the message is statusCodeData's text, or the string "null" when
                        // it is absent.
                        throw LpaException(
                                LpaError.INITIATE_AUTHENTICATION_ERROR,
                                response.header?.functionExecutionStatus?.statusCodeData.toString()
                        )
                    }
                    broadcastProgress("AuthenticateServer", 4, 10)
                    // !! throws if the response has no transactionId; the value is reused by
                    // AuthenticateClient, the confirmation-code hash and GetBoundProfilePackage.
                    transactionId = response.transactionId!!

                    // This card call and the later ones run on the shared single-thread scheduler.
                    // The server's Base64 fields are decoded without line wrapping before they are
                    // passed to the card.
                    euiccCard.authenticateServer(
                            matchingId,
                            imei,
                            Base64.decode(response.serverSigned1, Base64.NO_WRAP),
                            Base64.decode(response.serverSignature1, Base64.NO_WRAP),
                            Base64.decode(response.euiccCiPKIdToBeUsed, Base64.NO_WRAP),
                            Base64.decode(response.serverCertificate, Base64.NO_WRAP)
                    )
                }
                .observeOn(Schedulers.io())
                .flatMap { authenticateServerBytes ->
                    val request = AuthenticateClient.Request(transactionId, authenticateServerBytes.toBase64())
                    broadcastProgress("AuthenticateClient", 5, 10)
                    service.authenticateClient(request)
                }
                .flatMap { response: AuthenticateClient.Response ->
                    if (response.header?.functionExecutionStatus?.status != "Executed-Success") {
                        // Same status check as InitiateAuthentication, reported as
                        // AUTHENTICATE_CLIENT_ERROR.
                        throw LpaException(
                                LpaError.AUTHENTICATE_CLIENT_ERROR,
                                response.header?.functionExecutionStatus?.statusCodeData.toString()
                        )
                    }
                    // Decoded up front so both branches below pass the same inputs to
                    // prepareDownload.
                    val smdpSigned2 = Base64.decode(response.smdpSigned2, Base64.NO_WRAP)
                    val smdpSignature2 = Base64.decode(response.smdpSignature2, Base64.NO_WRAP)
                    val smdpCertificate = Base64.decode(response.smdpCertificate, Base64.NO_WRAP)

                    // When a code is required, the chain waits until ConfirmCodeDialogActivity
                    // reports through ConfirmCodeEmitter, and a cancel fails the whole download
                    // with USER_CANCEL. The callback is set before the activity starts, so the
                    // dialog has a listener when it opens.
                    if (requireConfirmationCode) {
                        Single.create<String> { emitter ->
                            ConfirmCodeDialogActivity.setCallback(ConfirmCodeEmitter(emitter))
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a Service context, which has no task of its own.
                            Intent(this@LpaService, ConfirmCodeDialogActivity::class.java).let { intent ->
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            }
                        }
                                .map { confirmCode ->
                                    sha256(sha256(confirmCode.toByteArray()) + transactionId.hexStringToBytes())
                                }
                                .flatMap { hashCc ->
                                    broadcastProgress("PrepareDownload", 6, 10)
                                    // hashCc is SHA-256 over the 32-byte SHA-256 of the code's
                                    // UTF-8 bytes followed by the transaction ID decoded from hex;
                                    // with a 16-byte ID that is 48 bytes, hashed down to 32.
                                    euiccCard.prepareDownload(hashCc, smdpSigned2, smdpSignature2, smdpCertificate)
                                }
                    } else {
                        broadcastProgress("PrepareDownload", 6, 10)
                        // Without a confirmation code, null is passed in place of the hash.
                        euiccCard.prepareDownload(null, smdpSigned2, smdpSignature2, smdpCertificate)
                    }
                }
                .observeOn(Schedulers.io())
                .flatMap { prepareDownloadBytes ->
                    val request = GetBoundProfilePackage.Request(transactionId, prepareDownloadBytes.toBase64())

                    broadcastProgress("GetBoundProfilePackage", 7, 10)
                    // Network call on an io thread, following the observeOn above.
                    service.getBoundProfilePackage(request)
                }
                .observeOn(Schedulers.single())
                .flatMap { response ->
                    if (response.header?.functionExecutionStatus?.status != "Executed-Success") {
                        // A failure status becomes GET_BOUND_PROFILE_PACKAGE_ERROR.
                        throw LpaException(
                                LpaError.GET_BOUND_PROFILE_PACKAGE_ERROR,
                                response.header?.functionExecutionStatus?.statusCodeData.toString()
                        )
                    }

                    broadcastProgress("LoadBoundProfilePackage", 8, 10)
                    // The whole Bound Profile Package is decoded from Base64 and given to the card
                    // in one call, which returns the card's load result as raw bytes.
                    euiccCard.loadBoundProfilePackage(Base64.decode(response.boundProfilePackage, Base64.NO_WRAP))
                }
                .observeOn(Schedulers.io())
                .flatMap { loadBoundProfilePackageBytes ->
                    val root = Asn1Decoder(loadBoundProfilePackageBytes).nextNode()
                    // The load result is parsed as ASN.1. If the path BF27/A2/A1 is present, the
                    // card reported an error, with the command ID under tag 80 and the reason
                    // under tag 81.
                    iccid = if (root.hasChild(0xBF27, 0xA2, 0xA1)) {
                        val errorNode = root.getChild(0xBF27, 0xA2, 0xA1)
                        val bppCommandId = errorNode.getChild(0x80).asInteger()
                        val errorReason = errorNode.getChild(0x81).asInteger()
                        // errorReason 9 is not treated as a failure
                        if (errorReason == 9) {
                            root.getChild(0xBF27, 0xBF2F, 0x5A).asBytes().nibbleSwap().toHexStringNoSpace()
                        } else {
                            // Any other reason fails the chain and puts both numbers in the
                            // message.
                            throw LpaException(
                                    LpaError.LOAD_BOUND_PROFILE_PACKAGE_ERROR,
                                    "bppCommandId = $bppCommandId, errorReason = $errorReason"
                            )
                        }
                    } else {
                        // On a load without an error node, the hex tags of the root's direct
                        // children are logged, separated by spaces.
                        StringBuilder().run {
                            for (child in root.getChildren()) {
                                append("${child.getTag().toBytes().toHexStringNoSpace()} ")
                            }
                            LpaInterface.logger.i(toString())
                        }

                        // The ICCID comes from BF27/BF2F/5A with each byte's nibbles swapped
                        // before hex encoding; for example, bytes 98 10 become "8901".
                        root.getChild(0xBF27, 0xBF2F, 0x5A).asBytes()
                                .nibbleSwap()
                                .toHexStringNoSpace()
                    }
                    LpaInterface.logger.i("load Bound Profile Package success: iccid = $iccid")

                    broadcastProgress("HandleNotification", 9, 10)
                    // The card's load result is sent back to the server as the install
                    // notification.
                    val request = HandleNotification.Request(
                            loadBoundProfilePackageBytes.toBase64()
                    )
                    // On success, the matching notification is removed from the card. Errors from
                    // either call are replaced with Unit, so the download is still reported as
                    // finished.
                    service.handleNotification(
                            request = request
                    ).observeOn(Schedulers.single())
                            .flatMap {
                                // The PendingNotification is built by parsing the same load-result
                                // bytes again from the start.
                                euiccCard.removeNotification(
                                        PendingNotification(Asn1Decoder(loadBoundProfilePackageBytes).nextNode())
                                )
                            }
                            .onErrorReturn {
                                // ignore error
                            }
                }
                .observeOn(Schedulers.io())
                .subscribe(
                        {
                            // Sent only after the notification step has ended, whether that step
                            // succeeded or not.
                            broadcastProgress("Download Finish", 10, 10)
                            broadcastFinish(iccid)
                        }
                ) { throwable ->
                    LpaInterface.logger.e(LogUtils.formatThrowable(throwable))

                    // LpaException keeps its own code, HttpException maps to HTTP_ERROR,
                    // SocketException to NO_NETWORK, SocketTimeoutException to NETWORK_TIMEOUT,
                    // and anything else to UNDEFINED_ERROR.
                    val code: Int
                    var message = throwable.message
                    if (throwable is LpaException) {
                        val lpaError = throwable.error
                        code = lpaError.code
                        message = throwable.message
                    } else if (throwable is HttpException) {
                        code = LpaError.HTTP_ERROR.code
                        // For HTTP errors this is the HTTP status message, not the exception text.
                        message = throwable.message()
                    } else if (throwable is SocketException) {
                        code = LpaError.NO_NETWORK.code
                        message = throwable.message
                    } else if (throwable is SocketTimeoutException) {
                        code = LpaError.NETWORK_TIMEOUT.code
                        message = throwable.message
                    } else {
                        code = LpaError.UNDEFINED_ERROR.code
                        message = throwable.message
                    }

                    // message may be null, and it is put into the broadcast as it is.
                    broadcastError(code, message)
                }
    }

    /**
     * These calls pass straight through to the card API; no scheduler is applied here, so the
     * caller chooses the threads.
     */
    fun deleteProfile(iccid: String): Single<Unit> {
        return euiccCard.deleteProfile(iccid)
    }

    fun enableProfile(iccid: String): Single<Unit> {
        return euiccCard.enableProfile(iccid)
    }

    fun disableProfile(iccid: String): Single<Unit> {
        return euiccCard.disableProfile(iccid)
    }

    override fun onBind(intent: Intent): IBinder {
        return localBinder
    }

    /**
     * Receivers filter on NOTIFY_ERROR and read "error code" as an Int and "error msg" as a String
     * that may be null; the keys contain spaces.
     */
    private fun broadcastError(errorCode: Int, errorMsg: String?) {
        val broadcastIntent = Intent(NOTIFY_ERROR)
        broadcastIntent.putExtra("error code", errorCode)
        broadcastIntent.putExtra("error msg", errorMsg)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    /**
     * downloadProfile always sends a total of 10, with steps from 0 to 10.
     */
    private fun broadcastProgress(message: String, progress: Int, total: Int) {
        val broadcastIntent = Intent(NOTIFY_PROGRESS)
        broadcastIntent.putExtra("progress", progress)
        broadcastIntent.putExtra("total", total)
        broadcastIntent.putExtra("message", message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    /**
     * A new MessageDigest on each call means no instance is shared across the chain's threads.
     */
    private fun sha256(message: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(message)
    }

    /**
     * Each call builds a new OkHttp client and Retrofit instance with the GSMA header interceptor,
     * BASIC logging and 30-second connect, write and read timeouts.
     */
    private fun createEs9Client(baseUrl: String): Es9PlusService {
        val retrofit: Retrofit
        val clientBuilder = OkHttpClient.Builder()

        // BASIC logs only the request and response lines, not headers or bodies.
        val logging = HttpLoggingInterceptor(HttpLogSink)
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        clientBuilder.addInterceptor(GsmaHeaderInterceptor())
                .addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)

        // 按系统默认规则校验证书和主机名,测试 SM-DP+ 按证书指纹放行
        val platformTrustManager = PlatformTrustManager()
        // Only the first certificate of the chain is compared with the fingerprint set, and a
        // match skips the platform chain check entirely.
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String?) {
                platformTrustManager.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String?) {
                val leaf = chain?.firstOrNull()
                if (leaf != null && isTestDpCertificate(leaf)) {
                    return
                }
                platformTrustManager.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate?> {
                return platformTrustManager.acceptedIssuers
            }
        }
        val trustManagers = arrayOf<TrustManager>(trustManager)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagers, SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        // OkHttp takes the trust manager along with the socket factory, and both come from the
        // same object. The hostname verifier accepts any host whose leaf certificate matches a
        // test fingerprint. If peerCertificates throws, that counts as no leaf and the check falls
        // back to the default verifier.
        clientBuilder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                .hostnameVerifier { hostname, session ->
                    val leaf = runCatching { session.peerCertificates.firstOrNull() }.getOrNull()
                    (leaf != null && isTestDpCertificate(leaf)) ||
                            PlatformHostnameVerifier.verify(hostname, session)
                }

        // Gson converts the ES9+ JSON bodies, and the RxJava2 adapter lets Es9PlusService methods
        // return Single.
        retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .baseUrl(baseUrl)
                .build()

        return retrofit.create(Es9PlusService::class.java)
    }

    private fun isTestDpCertificate(certificate: Certificate): Boolean {
        // The fingerprint is SHA-1 over the certificate's encoded form, written as 40 uppercase
        // hex digits with no separators, the same format as testDpFingerprint.
        val fingerprint = MessageDigest.getInstance("SHA-1").digest(certificate.encoded)
                .joinToString("") { "%02X".format(it) }
        return fingerprint in testDpFingerprint
    }

    private fun broadcastFinish(iccid: String) {
        val broadcastIntent = Intent(NOTIFY_FINISH)
        broadcastIntent.putExtra("iccid", iccid)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    inner class LocalBinder : Binder() {
        val service: LpaService
            get() = this@LpaService
    }

    companion object {
        /**
         * The replacement is a plain substring match, applied to activation-code and notification
         * addresses.
         */
        private val TEST_DP_0_PORT = "smdp-test.example:8449"
        private val TEST_DP_1_PORT = "smdp-test.example:8442"
        /**
         * Action names of the local broadcasts sent by downloadProfile.
         */
        private val NOTIFY_PROGRESS = "com.bravonor.lpa.NOTIFY_PROGRESS"
        private val NOTIFY_FINISH = "com.bravonor.lpa.NOTIFY_FINISH"
        private val NOTIFY_ERROR = "com.bravonor.lpa.NOTIFY_ERROR"
        /**
         * isTestDpCertificate checks these with an exact, case-sensitive string match.
         */
        private val testDpFingerprint = setOf(
                "4796676EB31204D0E396E812F86E60555A432414",
                "C71550B95CA3240077B699C0A83A2C65857DC116",
                "AE3F69C323330D5BD51B3CEFF49F683FAC019B47"
        )
    }
}
