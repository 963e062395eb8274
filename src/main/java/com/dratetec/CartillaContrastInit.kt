/*
 * Supplies the initial contrast state at 1f, the same value CartillaPanelReset restores.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal object CartillaContrastInit : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(1f)
}
