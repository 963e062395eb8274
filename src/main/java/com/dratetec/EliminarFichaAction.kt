/*
 * A no-argument callback that marks its ficha for deletion by storing it in shared state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class EliminarFichaAction(
    private val ficha: FichaOptometrica,
    private val fichaAEliminar: MutableState<FichaOptometrica?>,
) : () -> Unit {
    override fun invoke() {
        fichaAEliminar.value = ficha
    }
}
