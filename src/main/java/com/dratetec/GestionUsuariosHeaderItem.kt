/*
 * Draws the list header with the current number of staff and the back callback. The size is read
 * at composition, so it follows changes to the list.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GestionUsuariosHeaderItem(
    private val onBack: () -> Unit,
    private val staff: MutableState<List<StaffUsuario>>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        UsuariosHeader(
            staff.value.size,
            onBack
        )
    }
}
