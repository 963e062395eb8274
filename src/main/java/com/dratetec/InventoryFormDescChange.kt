package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new desc value to its state.
 */
internal class InventoryFormDescChange(
    private val desc: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        desc.value = it
    }
}
