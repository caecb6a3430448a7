package com.bravonor.lpa.model

/**
 * One profile on the eUICC (SGP.22 ProfileInfo, tag E3). state: 0 disabled, 1 enabled.
 */
data class ProfileInfo(
        val iccid: String,
        var state: Int,
        val profileName: String,
        val nickname: String,
        val providerName: String
)
