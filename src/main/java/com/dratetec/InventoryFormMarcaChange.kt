package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new marca value to its state.
 */
internal class InventoryFormMarcaChange(
    private val marca: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        marca.value = it
    }
}
