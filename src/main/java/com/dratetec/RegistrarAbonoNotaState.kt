/*
 * Each call yields a new, independent empty observable string state; no instance is shared.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RegistrarAbonoNotaState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
