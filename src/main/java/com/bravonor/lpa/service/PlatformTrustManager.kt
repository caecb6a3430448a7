/*
 * Wraps the platform's default X509 trust manager so other code can hand standard
 * certificate-chain checks to it and combine them with its own rules.
 */
package com.bravonor.lpa.service

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PlatformTrustManager internal constructor() : X509TrustManager {
    private val platformTrustManager: X509TrustManager = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .run {
                // A null KeyStore makes the factory load the system's default trust anchors;
                // first() throws NoSuchElementException if the factory returns no
                // X509TrustManager.
                init(null as KeyStore?)
                trustManagers.filterIsInstance<X509TrustManager>().first()
            }

    override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String?) {
        platformTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String?) {
        platformTrustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        return platformTrustManager.acceptedIssuers
    }
}
