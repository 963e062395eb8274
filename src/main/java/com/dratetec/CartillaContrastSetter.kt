/*
 * Callback that writes each received value straight into the shared contrast state, without
 * clamping.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState

internal class CartillaContrastSetter(
    private val contrast: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        contrast.floatValue = f
    }
}
