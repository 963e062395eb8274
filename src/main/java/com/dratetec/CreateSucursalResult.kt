package com.dratetec

/**
 * Private, so visible only in this file; pairs an ok flag with a message.
 */
private data class CreateSucursalResult(
    val ok: Boolean,
    val message: String
)
