/*
 * Renders a filter row as a lazy list item bound to shared filter text.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CitaFilterItem(
    private val filter: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Each change overwrites the shared state, so anything reading filter recomposes.
        CitaFilterRow(filter.value) { filter.value = it }
    }
}
