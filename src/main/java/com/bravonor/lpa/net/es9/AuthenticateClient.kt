/*
 * Holds the request and response bodies for the authenticateClient call of Es9PlusService. Request
 * carries a transaction id and the authenticate-server response as strings that callers pass in
 * but cannot read back. Response starts with every field null and exposes them read-only, with the
 * status header as a DpResponseHeader. Both classes compare, hash and print by the values of all
 * their fields.
 */
package com.bravonor.lpa.net.es9

object AuthenticateClient {
    /**
     * Both values are private vals with no getters, so outside code can only construct, compare,
     * hash or print a Request.
     */
    class Request(private val transactionId: String, private val authenticateServerResponse: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Request) return false

            if (transactionId != other.transactionId) return false
            if (authenticateServerResponse != other.authenticateServerResponse) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines the two string hashes as 31 * first + second. For values "a" and "b" that
            // is 31 * 97 + 98 = 3105, so swapping the values changes the hash.
            var result = transactionId.hashCode()
            result = 31 * result + authenticateServerResponse.hashCode()
            return result
        }

        override fun toString(): String {
            return "Request(transactionId=$transactionId, authenticateServerResponse=$authenticateServerResponse)"
        }
    }

    class Response {
        /**
         * Every field starts null and has a private setter, so no outside code can assign it
         * through ordinary Kotlin calls.
         */
        var header: DpResponseHeader? = null
            private set
        var transactionId: String? = null
            private set
        var profileMetadata: String? = null
            private set
        var smdpSigned2: String? = null
            private set
        var smdpSignature2: String? = null
            private set
        var smdpCertificate: String? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Response) return false

            if (header != other.header) return false
            if (transactionId != other.transactionId) return false
            if (profileMetadata != other.profileMetadata) return false
            if (smdpSigned2 != other.smdpSigned2) return false
            if (smdpSignature2 != other.smdpSignature2) return false
            if (smdpCertificate != other.smdpCertificate) return false

            return true
        }

        override fun hashCode(): Int {
            // Calling hashCode on a nullable value uses Kotlin's Any?.hashCode extension, which
            // returns 0 for null. An all-null Response therefore hashes to 0 without throwing.
            var result = header.hashCode()
            result = 31 * result + transactionId.hashCode()
            result = 31 * result + profileMetadata.hashCode()
            result = 31 * result + smdpSigned2.hashCode()
            result = 31 * result + smdpSignature2.hashCode()
            result = 31 * result + smdpCertificate.hashCode()
            return result
        }

        override fun toString(): String {
            return "Response(header=$header, transactionId=$transactionId, profileMetadata=$profileMetadata, smdpSigned2=$smdpSigned2, smdpSignature2=$smdpSignature2, smdpCertificate=$smdpCertificate)"
        }
    }
}
