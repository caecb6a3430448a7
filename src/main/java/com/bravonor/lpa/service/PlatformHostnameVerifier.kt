/*
 * Hands hostname checks to the JVM's default HTTPS hostname verifier, so other code can fall back
 * to standard hostname matching.
 */
package com.bravonor.lpa.service

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal object PlatformHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
