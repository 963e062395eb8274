/*
 * Staff record with a default for every field; role defaults to Vendedor.
 */
package com.dratetec

data class StaffUsuario(
    val id: String = "",
    val staffName: String = "",
    val email: String = "",
    val role: String = "Vendedor",
    val sucursalId: String = "",
    val accessPin: String = "",
    val isActive: Boolean = true
)
