package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new cod value to inventoryFormCardLambda43 with its state.
 */
private class InventoryFormCodChange(
    private val cod: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inventoryFormCardLambda43(cod, it)
    }
}
