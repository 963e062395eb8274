/*
 * Creates the emission-date state, prefilled with todayDisplay() when created.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun certificadoVisualFechaInicial(): MutableState<String> =
    mutableStateOf(todayDisplay())
