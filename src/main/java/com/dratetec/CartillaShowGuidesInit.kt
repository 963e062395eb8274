/*
 * Creates the guides flag starting true, the same value CartillaPanelReset restores on reset.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CartillaShowGuidesInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
