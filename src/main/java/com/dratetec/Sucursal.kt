package com.dratetec

/**
 * Defaults: maxSucursalesPermitidas 1, role "Administrador", neither staff-assigned nor protected.
 */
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
