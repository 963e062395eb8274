/*
 * Each call returns a new empty observable string state, so callers never share one.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RegistrarAbonoMontoState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
