/*
 * Singleton factory returning a new Compose mutable string state, initially empty, per call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NuevoPacienteTelState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
