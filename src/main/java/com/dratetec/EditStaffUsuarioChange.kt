/*
 * Change handler that writes each usuario input into its state unchanged.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffUsuarioChange(
    private val usuarioState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        usuarioState.value = it
    }
}
