/*
 * Encodes bytes as unwrapped Base64; a null array yields an empty string.
 */
package com.bravonor.lpa

import android.util.Base64

fun ByteArray?.toBase64() =
    if (this == null) "" else Base64.encodeToString(this, Base64.NO_WRAP)
