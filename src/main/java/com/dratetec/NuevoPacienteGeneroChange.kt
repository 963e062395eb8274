/*
 * Callback that writes each received string unchanged into the genero state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class NuevoPacienteGeneroChange(
    private val genero: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        genero.value = it
    }
}
