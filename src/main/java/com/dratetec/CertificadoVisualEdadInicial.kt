/*
 * Creates the edad state, starting empty; generation sends it unchanged.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun certificadoVisualEdadInicial(): MutableState<String> =
    mutableStateOf("")
