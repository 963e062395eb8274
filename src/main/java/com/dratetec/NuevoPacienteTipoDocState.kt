/*
 * Singleton factory that returns a new Compose mutable string state on each call, preset to
 * "Cédula".
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NuevoPacienteTipoDocState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Cédula")
}
