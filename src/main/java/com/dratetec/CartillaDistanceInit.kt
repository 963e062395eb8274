/*
 * Supplies the initial distance state at 50f, the same value CartillaPanelReset restores.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal object CartillaDistanceInit : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(50f)
}
