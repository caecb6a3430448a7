/*
 * Models the status header carried in server responses. It holds a function execution status,
 * which may in turn hold status code data, and its equality and hashing follow that one field.
 */
package com.bravonor.lpa.net.es9

@Suppress("MemberVisibilityCanBePrivate")
class DpResponseHeader {
    /**
     * Starts null with a private setter, and hashCode maps the null case to 0.
     */
    var functionExecutionStatus: FunctionExecutionStatus? = null
        private set
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DpResponseHeader) return false

        if (functionExecutionStatus != other.functionExecutionStatus) return false

        return true
    }

    override fun hashCode(): Int {
        return functionExecutionStatus?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "DpResponseHeader(functionExecutionStatus=$functionExecutionStatus)"
    }

    /**
     * Data classes generate equals, hashCode, toString and copy from all constructor fields, so
     * two statuses are equal only if every field matches.
     */
    data class FunctionExecutionStatus(
            val status: String,
            val statusCodeData: StatusCodeData? = null
    )

    data class StatusCodeData(
            val subjectCode: String,
            val reasonCode: String,
            val subjectIdentifier: String? = null,
            val message: String? = null
    )
}
