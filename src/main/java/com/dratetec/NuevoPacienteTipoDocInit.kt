/*
 * Creates a new Compose string state preset to "Cédula", a separate holder on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun NuevoPacienteTipoDocInit(): MutableState<String> = mutableStateOf("Cédula")
