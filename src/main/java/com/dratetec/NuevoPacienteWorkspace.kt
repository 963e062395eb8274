/*
 * Pairs an id with a JSONObject; data-class equality compares the JSONObject by reference, because
 * JSONObject does not override equals.
 */
package com.dratetec

import org.json.JSONObject

internal data class NuevoPacienteWorkspace(
    val id: String,
    val json: JSONObject
)
