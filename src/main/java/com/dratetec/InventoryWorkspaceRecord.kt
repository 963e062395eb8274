/*
 * Pairs a string id with its raw JSONObject payload.
 */
package com.dratetec

import org.json.JSONObject

internal data class InventoryWorkspaceRecord(
    val id: String,
    val json: JSONObject
)
