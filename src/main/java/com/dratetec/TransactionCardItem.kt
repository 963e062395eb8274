/*
 * Renders the transaction card at index i of the captured list. An index outside items throws when
 * the item is composed.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TransactionCardItem(
    private val items: List<CajaMovimiento>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        TransactionCard(items[i])
    }
}
