/*
 * Writes the checkbox or switch result for including motility into its shared Compose state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class IncluirMotilidadChangeHandler(private val incluirMotilidad: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        incluirMotilidad.value = value
    }
}
