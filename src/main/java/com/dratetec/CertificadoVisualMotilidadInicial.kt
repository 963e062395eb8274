package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Off by default; sent as incluirMotilidad.
 */
internal fun certificadoVisualMotilidadInicial(): MutableState<Boolean> =
    mutableStateOf(false)
