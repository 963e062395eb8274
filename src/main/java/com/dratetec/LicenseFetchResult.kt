/*
 * Result of a license lookup: success flag, optional JSON record, message.
 */
package com.dratetec

import org.json.JSONObject

data class LicenseFetchResult(
    val success: Boolean,
    val record: JSONObject? = null,
    val message: String = ""
)
