package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new proveedor value to its state.
 */
internal class InventoryFormProveedorChange(
    private val proveedor: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        proveedor.value = it
    }
}
