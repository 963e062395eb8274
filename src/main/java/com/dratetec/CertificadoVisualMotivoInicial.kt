/*
 * Creates the incluirMotivo toggle state, switched on by default.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun certificadoVisualMotivoInicial(): MutableState<Boolean> =
    mutableStateOf(true)
