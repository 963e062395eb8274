package com.dratetec

/**
 * Defaults: one permitted branch, the Administrador role, not staff, not loaded from cache.
 */
data class SucursalesLoadResult(
    val sucursales: List<Sucursal> = emptyList(),
    val maxPermitidas: Int = 1,
    val licenseKey: String = "",
    val displayName: String = "",
    val role: String = "Administrador",
    val isStaff: Boolean = false,
    val licenseState: LicenseAccessState = LicenseAccessState(),
    val empleados: List<StaffMember> = emptyList(),
    val loadedFromCache: Boolean = false
)
