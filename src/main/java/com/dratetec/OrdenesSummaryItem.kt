/*
 * Lets the order summary card sit in a lazy list, reading the current order list from state.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.OrdenesSummaryItem(pedidos: MutableState<List<OrdenTrabajo>>) =
    OrdenesSummaryCard(pedidos.value)
