/*
 * Pairs a string id with a JSONObject held by reference.
 */
package com.dratetec

import org.json.JSONObject

internal data class WorkspaceMobileRecord(
    val id: String,
    val json: JSONObject
)
