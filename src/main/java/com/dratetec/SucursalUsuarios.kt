package com.dratetec

/**
 * Both fields default to empty strings, so a no-argument instance has neither id nor name.
 */
data class SucursalUsuarios(
    val id: String = "",
    val nombre: String = ""
)
