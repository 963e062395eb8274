package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes each new desc value to inventoryFormCardLambda45 with its state.
 */
private class InventoryFormDescChange(
    private val desc: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inventoryFormCardLambda45(desc, it)
    }
}
