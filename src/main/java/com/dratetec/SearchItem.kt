/*
 * Lazy-list row holding a search field that shows the shared query and writes each edit back to
 * it.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SearchItem(
    search: MutableState<String>
) {
    // Remembered per state object, so the callback is not rebuilt on each keystroke.
    val onSearch = remember(search) { { value: String -> search.value = value } }
    SearchFieldLite(search.value, onSearch, "Buscar por código, producto o marca")
}
