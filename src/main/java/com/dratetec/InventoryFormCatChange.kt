package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new cat value to inventoryFormCardLambda47 with its state.
 */
private class InventoryFormCatChange(
    private val cat: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inventoryFormCardLambda47(cat, it)
    }
}
