package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes stock text unparsed to its state.
 */
internal class InventoryFormStockChange(
    private val stock: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        stock.value = it
    }
}
