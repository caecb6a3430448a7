/*
 * Holds the request and response bodies for the getBoundProfilePackage call. Request pairs the
 * transaction id with the prepare-download response and keeps both private. Response exposes the
 * status header, transaction id and bound profile package read-only, and each of these starts
 * null.
 */
package com.bravonor.lpa.net.es9

@Suppress("MemberVisibilityCanBePrivate")
object GetBoundProfilePackage {
    /**
     * Without getters, a Request can only be built, compared, hashed or printed, and toString
     * writes both values in full.
     */
    class Request(private val transactionId: String, private val prepareDownloadResponse: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Request) return false

            if (transactionId != other.transactionId) return false
            if (prepareDownloadResponse != other.prepareDownloadResponse) return false

            return true
        }

        override fun hashCode(): Int {
            // The hash is 31 * transactionId hash + prepareDownloadResponse hash, in the same
            // order that equals checks them.
            var result = transactionId.hashCode()
            result = 31 * result + prepareDownloadResponse.hashCode()
            return result
        }

        override fun toString(): String {
            return "Request(transactionId=$transactionId, prepareDownloadResponse=$prepareDownloadResponse)"
        }
    }

    class Response {
        /**
         * Fields start null and have private setters. Equals compares all three, so two Responses
         * with the same package but different headers are not equal.
         */
        var header: DpResponseHeader? = null
            private set
        var transactionId: String? = null
            private set
        var boundProfilePackage: String? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Response) return false

            if (header != other.header) return false
            if (transactionId != other.transactionId) return false
            if (boundProfilePackage != other.boundProfilePackage) return false

            return true
        }

        override fun hashCode(): Int {
            // Each null field adds 0 through the elvis fallback, so an all-null Response hashes to
            // 0.
            var result = header?.hashCode() ?: 0
            result = 31 * result + (transactionId?.hashCode() ?: 0)
            result = 31 * result + (boundProfilePackage?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Response(header=$header, transactionId=$transactionId, boundProfilePackage=$boundProfilePackage)"
        }
    }
}
