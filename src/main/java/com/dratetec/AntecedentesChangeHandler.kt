/*
 * Writes each edited antecedents text straight into the Compose state it was given, as a
 * text-field change callback.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class AntecedentesChangeHandler(private val antecedentes: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        antecedentes.value = it
    }
}
