/*
 * Lazy-list header for the inventory module. Its badge is the live size of the inventory state, so
 * it updates whenever the list is replaced.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.InventoryHeaderItem(
    onBack: () -> Unit,
    inventario: MutableState<List<InventarioItem>>
) {
    ModuleHeader(
        "Inventario",
        "Monturas, lentes y accesorios",
        inventario.value.size.toString(),
        onBack
    )
}
