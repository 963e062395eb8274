/*
 * Produces a separate Compose MutableState<Boolean> per call, starting at false.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AntCatarataState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
