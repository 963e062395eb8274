/*
 * A workspace reference whose five string fields all default to empty, so any may be omitted.
 */
package com.dratetec

data class PacientesWorkspaceRef(
    val workspaceId: String = "",
    val sucursalId: String = "",
    val licenseKey: String = "",
    val clientName: String = "",
    val email: String = ""
)
