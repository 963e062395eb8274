/*
 * Models a branch with its license and role settings, and saves a chosen branch to the
 * DrateTecSession preferences for later reads.
 */
package com.dratetec

import android.content.Context

data class Sucursal(
    val id: String,
    val clientName: String,
    val sucursalId: String,
    val email: String,
    val pacientesCount: Int,
    val cajaDiaria: Double,
    val licenseKey: String = "",
    val maxSucursalesPermitidas: Int = 1,
    val role: String = "Administrador",
    val isStaffAssigned: Boolean = false,
    val isProtected: Boolean = false
)

/** Stores the entered branch under the active_* keys that the data layer reads (OpticaRepository.workspaceRef). */
fun saveActiveSucursal(context: Context, sucursal: Sucursal) {
    /**
     * Only five fields are written, with id and sucursalId under separate keys; apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
        .putString("active_workspace_id", sucursal.id)
        .putString("active_sucursal_id", sucursal.sucursalId)
        .putString("active_license_key", sucursal.licenseKey)
        .putString("active_client_name", sucursal.clientName)
        .putString("active_sucursal_email", sucursal.email)
        .apply()
}
