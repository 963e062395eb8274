/*
 * Change handler that writes each sucursal input into its state unchanged.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffSucursalChange(
    private val sucursalState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        sucursalState.value = it
    }
}
