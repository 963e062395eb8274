/*
 * Copies each edited domain text straight into the dominio state with no checks.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class GestionUsuariosDominioChange(
    private val dominio: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        dominio.value = value
    }
}
