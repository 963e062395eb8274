/*
 * Restores distance, contrast and guides to the same defaults the Init objects create (50f, 1f,
 * true), leaving the full-screen flag and selected tab untouched.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class CartillaPanelReset(
    private val distance: MutableFloatState,
    private val contrast: MutableFloatState,
    private val showGuides: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        distance.floatValue = 50f
        contrast.floatValue = 1f
        showGuides.value = true
    }
}
