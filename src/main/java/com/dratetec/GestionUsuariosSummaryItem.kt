/*
 * Draws the summary card from three states: the staff list size, the sucursales list size and the
 * current dominio text. An empty list is passed as zero.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GestionUsuariosSummaryItem(
    private val staff: MutableState<List<StaffUsuario>>,
    private val sucursales: MutableState<List<SucursalUsuarios>>,
    private val dominio: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        UsuariosSummaryCard(
            staff.value.size,
            sucursales.value.size,
            dominio.value
        )
    }
}
