package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new marca value to inventoryFormCardLambda49 with its state.
 */
private class InventoryFormMarcaChange(
    private val marca: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inventoryFormCardLambda49(marca, it)
    }
}
