package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new cat value to its state.
 */
internal class InventoryFormCatChange(
    private val cat: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        cat.value = it
    }
}
