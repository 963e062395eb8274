/*
 * Callback that flips the guides flag on each call, so two calls restore the starting value.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CartillaGuidesToggle(
    private val showGuides: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGuides.value = !showGuides.value
    }
}
