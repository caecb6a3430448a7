package com.bravonor.lpa.model

/**
 * This app as a carrier app is told of it (written as JSON).
 */
class AppInfo(val packageName: String, val version: String, val oemName: String)
