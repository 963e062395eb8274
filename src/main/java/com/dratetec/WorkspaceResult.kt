package com.dratetec

import org.json.JSONObject

/**
 * The JSONObject is held by reference, so copy() results share it and see each other's mutations.
 */
private data class WorkspaceResult(
    val recordId: String,
    val recordJson: JSONObject
)
