/*
 * Save outcome: ok flag, message, pending-sync flag and item list.
 */
package com.dratetec

internal data class InventorySaveResult(
    val ok: Boolean,
    val message: String,
    val pendingSync: Boolean,
    val items: List<InventarioItem>
)
