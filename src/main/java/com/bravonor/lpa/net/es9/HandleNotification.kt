/*
 * Defines the request body for handleNotification, which wraps one pending-notification string.
 */
package com.bravonor.lpa.net.es9

@Suppress("MemberVisibilityCanBePrivate")
object HandleNotification {
    /**
     * The single value is private, so equality and the hash are exactly those of the string, and
     * toString prints it in full.
     */
    class Request(private val pendingNotification: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Request) return false

            if (pendingNotification != other.pendingNotification) return false

            return true
        }

        override fun hashCode(): Int {
            return pendingNotification.hashCode()
        }

        override fun toString(): String {
            return "Request(pendingNotification=$pendingNotification)"
        }
    }
}
