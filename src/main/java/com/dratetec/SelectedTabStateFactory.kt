/*
 * Creates a new tab-index state at 0, which FinanzasLazyContent renders as movements.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object SelectedTabStateFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
