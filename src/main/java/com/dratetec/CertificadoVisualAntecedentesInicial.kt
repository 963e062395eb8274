/*
 * Creates the antecedentes state, starting as "Ninguno" for certificates.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun certificadoVisualAntecedentesInicial(): MutableState<String> =
    mutableStateOf("Ninguno")
