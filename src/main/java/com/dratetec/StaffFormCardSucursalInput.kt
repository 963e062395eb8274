/*
 * Text-change callback that writes each typed value, unchanged, into the shared sucursal state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardSucursalInput(private val sucursal: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
            sucursal.value = it
        }
}
