/*
 * Builds a new Compose String state seeded with the text from defaultBiomicroscopiaTexto().
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BioMicroscopiaState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf(defaultBiomicroscopiaTexto())
}
