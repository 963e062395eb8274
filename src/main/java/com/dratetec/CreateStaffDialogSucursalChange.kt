/*
 * Writes each chosen sucursal value into the shared state holder unchanged, acting as a String
 * callback.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogSucursalChange(
    private val sucursal: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        sucursal.value = value
    }
}
