package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new proveedor value to inventoryFormCardLambda51 with its state.
 */
private class InventoryFormProveedorChange(
    private val proveedor: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inventoryFormCardLambda51(proveedor, it)
    }
}
