/*
 * Callback that stores each received float in the distance state as given, with no range check.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState

internal class CartillaDistanceSetter(
    private val distance: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        distance.floatValue = f
    }
}
