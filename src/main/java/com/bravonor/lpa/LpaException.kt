/*
 * Runtime exception that carries an LpaError code alongside its message.
 */
package com.bravonor.lpa

class LpaException(val error: LpaError, msg: String): RuntimeException(msg) {
}
