/*
 * Holds the request and response bodies for the initiateAuthentication call of Es9PlusService.
 * Request carries the eUICC challenge, eUICC info and server address as private strings. Response
 * starts with every field null and exposes the header, transaction id, signed data, signature, key
 * id and certificate read-only. Both classes compare, hash and print by all their fields.
 */
package com.bravonor.lpa.net.es9

@Suppress("MemberVisibilityCanBePrivate")
object InitiateAuthentication {
    /**
     * All three strings are required and private. Equals checks them in declaration order and
     * stops at the first mismatch.
     */
    class Request(
            private val euiccChallenge: String,
            private val euiccInfo1: String,
            private val smdpAddress: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Request) return false

            if (euiccChallenge != other.euiccChallenge) return false
            if (euiccInfo1 != other.euiccInfo1) return false
            if (smdpAddress != other.smdpAddress) return false

            return true
        }

        override fun hashCode(): Int {
            // Folds the three hashes as (31 * a + b) * 31 + c. For values "a", "b" and "c" that is
            // (31 * 97 + 98) * 31 + 99 = 96354.
            var result = euiccChallenge.hashCode()
            result = 31 * result + euiccInfo1.hashCode()
            result = 31 * result + smdpAddress.hashCode()
            return result
        }

        override fun toString(): String {
            return "Request(euiccChallenge=$euiccChallenge, euiccInfo1=$euiccInfo1, smdpAddress=$smdpAddress)"
        }
    }

    class Response {
        /**
         * Every field starts null behind a private setter, so callers can read it but not assign
         * it. toString prints all of them, including the certificate and signature.
         */
        var header: DpResponseHeader? = null
            private set
        var transactionId: String? = null
            private set
        var serverSigned1: String? = null
            private set
        var serverSignature1: String? = null
            private set
        var euiccCiPKIdToBeUsed: String? = null
            private set
        var serverCertificate: String? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Response) return false

            if (header != other.header) return false
            if (transactionId != other.transactionId) return false
            if (serverSigned1 != other.serverSigned1) return false
            if (serverSignature1 != other.serverSignature1) return false
            if (euiccCiPKIdToBeUsed != other.euiccCiPKIdToBeUsed) return false
            if (serverCertificate != other.serverCertificate) return false

            return true
        }

        override fun hashCode(): Int {
            // Calling hashCode on a nullable value resolves to Kotlin's Any?.hashCode extension,
            // which returns 0 for null, so a missing field adds 0 instead of throwing.
            var result = header.hashCode()
            result = 31 * result + transactionId.hashCode()
            result = 31 * result + serverSigned1.hashCode()
            result = 31 * result + serverSignature1.hashCode()
            result = 31 * result + euiccCiPKIdToBeUsed.hashCode()
            result = 31 * result + serverCertificate.hashCode()
            return result
        }

        override fun toString(): String {
            return "Response(header=$header, transactionId=$transactionId, serverSigned1=$serverSigned1, serverSignature1=$serverSignature1, euiccCiPKIdToBeUsed=$euiccCiPKIdToBeUsed, serverCertificate=$serverCertificate)"
        }
    }
}
