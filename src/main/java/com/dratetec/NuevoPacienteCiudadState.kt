/*
 * Singleton factory that returns a new Compose mutable string state, starting empty, on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NuevoPacienteCiudadState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
