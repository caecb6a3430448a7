/*
 * Defines the request body that pairs a transaction id with a cancel-session response string,
 * compared, hashed and printed by both values.
 */
package com.bravonor.lpa.net.es9

/**
 * Both fields are filled from the constructor and have private setters.
 */
object CancelSession {
    /**
     * Unlike the other requests here, both values are readable properties. Equality needs both
     * strings to match.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class Request(transactionId: String, cancelSessionResponse: String) {
        var transactionId: String? = transactionId
            private set
        var cancelSessionResponse: String? = cancelSessionResponse
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Request) return false

            if (transactionId != other.transactionId) return false
            if (cancelSessionResponse != other.cancelSessionResponse) return false

            return true
        }

        override fun hashCode(): Int {
            // A null field contributes 0, so the hash is 31 * (first hash or 0) + (second hash or
            // 0).
            var result = transactionId?.hashCode() ?: 0
            result = 31 * result + (cancelSessionResponse?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Request(transactionId=$transactionId, cancelSessionResponse=$cancelSessionResponse)"
        }
    }
}
