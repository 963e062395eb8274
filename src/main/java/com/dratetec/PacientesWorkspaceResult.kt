/*
 * Pairs a workspace id with its raw org.json object.
 */
package com.dratetec

import org.json.JSONObject

data class PacientesWorkspaceResult(val id: String, val json: JSONObject)
