/*
 * Writes each edited name value into the shared state holder, acting as a one-argument String
 * callback.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogNombreChange(
    private val nombre: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        nombre.value = value
    }
}
