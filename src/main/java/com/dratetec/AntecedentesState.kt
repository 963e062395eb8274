/*
 * Creates a new Compose String state whose initial text is empty.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AntecedentesState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
