/*
 * Bundles fetched inventory items with pending-sync and loaded-from-local flags.
 */
package com.dratetec

internal data class InventoryFetchResult(
    val items: List<InventarioItem>,
    val pendingSync: Boolean,
    val loadedFromLocal: Boolean
)
