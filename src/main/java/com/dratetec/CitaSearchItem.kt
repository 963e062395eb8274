/*
 * Renders the appointment search field as a lazy list item, bound both ways to the shared search
 * text, with a fixed Spanish placeholder.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CitaSearchItem(
    private val search: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        CitasSearchField(
            query = search.value,
            onQueryChange = { search.value = it },
            placeholder = "Buscar por paciente, DNI, motivo o fecha"
        )
    }
}
