package com.dratetec

/**
 * Outcome of a write to PocketBase (for example the device activation): success, or the message
 * that explains the refusal.
 */
data class PatchResult(
    val success: Boolean,
    val message: String = ""
)
