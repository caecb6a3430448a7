package com.bravonor.lpa.apdu

/**
 * A response APDU as hex text: the data, then the two status bytes SW1 SW2 ("9000" is success).
 * A text shorter than a status word has no status: sw is then "".
 */
class ApduResponse(response: String) {
    val data: String
    val sw: String

    init {
        if (response.length >= 4) {
            data = response.substring(0, response.length - 4)
            sw = response.substring(response.length - 4).uppercase()
        } else {
            data = response
            sw = ""
        }
    }

    val sw1: String
        get() = sw.take(2)

    val sw2: String
        get() = sw.drop(2)

    override fun toString(): String = data + sw
}
