package com.dratetec

/**
 * Both fields default to empty strings, so a no-argument instance has neither id nor name.
 * Private, so only usable in this file.
 */
private data class SucursalUsuarios(
    val id: String = "",
    val nombre: String = ""
)
