/*
 * Writes each edited usuario value into the shared state holder unchanged, acting as a String
 * callback.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogUsuarioChange(
    private val usuario: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        usuario.value = value
    }
}
