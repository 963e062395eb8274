/*
 * Renders the empty-list block as a lazy list item, reading the current search query on each
 * composition.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyItem(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyBlock(query = searchQuery.value)
    }
}
