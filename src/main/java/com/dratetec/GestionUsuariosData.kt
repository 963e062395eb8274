package com.dratetec

/**
 * Private to this file. With all defaults, the lists start empty.
 */
private data class GestionUsuariosData(
    val session: SessionInfoUsuarios = SessionInfoUsuarios(),
    val license: LicenseInfoUsuarios = LicenseInfoUsuarios(),
    val staff: List<StaffUsuario> = emptyList(),
    val sucursales: List<SucursalUsuarios> = emptyList()
)
