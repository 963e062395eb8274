package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InventarioCategoriaStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf("Todos")
}
