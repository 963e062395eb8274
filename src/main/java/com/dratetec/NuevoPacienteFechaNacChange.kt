/*
 * Callback that writes each received string unchanged into the fechaNac state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class NuevoPacienteFechaNacChange(
    private val fechaNac: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        fechaNac.value = it
    }
}
