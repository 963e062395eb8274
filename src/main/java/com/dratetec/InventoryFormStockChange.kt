package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes stock text unparsed to inventoryFormCardLambda53 with its state.
 */
private class InventoryFormStockChange(
    private val stock: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inventoryFormCardLambda53(stock, it)
    }
}
