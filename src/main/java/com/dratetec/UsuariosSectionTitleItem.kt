/*
 * Shows the staff section title with a count of the filtered users, read from state during
 * composition so the count follows list changes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class UsuariosSectionTitleItem(
    private val filteredStaff: State<List<StaffUsuario>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val filtered = filteredStaff.value
        UsuariosSectionTitle("Personal registrado", "${filtered.size} usuario(s) encontrado(s)")
    }
}
