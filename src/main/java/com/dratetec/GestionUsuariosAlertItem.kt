/*
 * Shows the alert row in a lazy list by passing the current message text and error flag to
 * UsuariosAlertBox. Both are read at composition, so a change to either redraws the row.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GestionUsuariosAlertItem(
    private val message: MutableState<String>,
    private val messageIsError: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        UsuariosAlertBox(
            message.value,
            messageIsError.value
        )
    }
}
