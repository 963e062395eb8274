/*
 * Holds workspace, sucursal, license key, client name and email strings, all defaulted.
 */
package com.dratetec

internal data class InventoryWorkspaceRef(
    val workspaceId: String = "",
    val sucursalId: String = "",
    val licenseKey: String = "",
    val clientName: String = "",
    val email: String = ""
)
