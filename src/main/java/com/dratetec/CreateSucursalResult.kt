package com.dratetec

/**
 * Pairs an ok flag with a message.
 */
data class CreateSucursalResult(
    val ok: Boolean,
    val message: String
)
