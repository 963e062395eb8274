/*
 * Creates the full-screen flag starting false; CartillaFullScreenOpener is the shown code that
 * sets it true.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CartillaShowFullScreenInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
