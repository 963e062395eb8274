/*
 * Lazy-list row showing a summary card. The card uses the inventory size, plus the low-stock count
 * and total value that the caller computes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.InventorySummaryItem(
    lowStock: Int,
    totalValor: Double,
    inventario: MutableState<List<InventarioItem>>
) {
    InventorySummaryCard(inventario.value.size, lowStock, totalValor)
}
