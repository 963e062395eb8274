/*
 * Writes the toggle result for including the reason into its shared Compose state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class IncluirMotivoChangeHandler(private val incluirMotivo: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        incluirMotivo.value = value
    }
}
