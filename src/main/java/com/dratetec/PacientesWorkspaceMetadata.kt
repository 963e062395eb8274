/*
 * Holds workspace metadata; every field defaults to empty, zero or false, so callers pass only the
 * values they know.
 */
package com.dratetec

data class PacientesWorkspaceMetadata(
    val id: String = "",
    val updated: String = "",
    val globalUpdated: String = "",
    val version: Int = 0,
    val hasModuleMarker: Boolean = false,
    val sucursalId: String = "",
    val licenseKey: String = "",
    val clientName: String = ""
)
