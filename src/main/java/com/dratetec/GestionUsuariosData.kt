package com.dratetec

/**
 * With all defaults, the lists start empty.
 */
data class GestionUsuariosData(
    val session: SessionInfoUsuarios = SessionInfoUsuarios(),
    val license: LicenseInfoUsuarios = LicenseInfoUsuarios(),
    val staff: List<StaffUsuario> = emptyList(),
    val sucursales: List<SucursalUsuarios> = emptyList()
)
