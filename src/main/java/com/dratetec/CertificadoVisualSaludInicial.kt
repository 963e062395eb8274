/*
 * Creates the incluirSalud toggle state, switched on by default.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun certificadoVisualSaludInicial(): MutableState<Boolean> =
    mutableStateOf(true)
