/*
 * Lazy list item showing a search field whose text is read from, and written straight back to, the
 * shared search state on every keystroke.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class UsuariosSearchItem(private val search: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        UsuariosSearchField(
            value = search.value,
            onValueChange = remember(search) { { value: String -> search.value = value } },
            label = "Buscar por nombre, correo, rol o sucursal"
        )
    }
}
