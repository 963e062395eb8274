/*
 * Lazy-list row that shows the category choices and writes the picked one into the shared category
 * state.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CategoryItem(
    categorias: List<String>,
    categoria: MutableState<String>
) {
    // Keyed on the state object, so the same callback is reused across recompositions.
    val onCategory = remember(categoria) { { value: String -> categoria.value = value } }
    CategoryRow(
        categorias,
        categoria.value,
        onCategory
    )
}
