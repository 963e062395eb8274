/*
 * Creates a new Compose string state that starts empty, a separate holder on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun NuevoPacienteFechaNacInit(): MutableState<String> = mutableStateOf("")
