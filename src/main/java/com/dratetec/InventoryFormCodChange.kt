package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new cod value to its state.
 */
internal class InventoryFormCodChange(
    private val cod: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        cod.value = it
    }
}
