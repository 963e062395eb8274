/*
 * A no-argument callback that hands its stored ficha to the edit handler.
 */
package com.dratetec

internal class EditarFichaAction(
    private val onEditarFicha: (FichaOptometrica) -> Unit,
    private val ficha: FichaOptometrica,
) : () -> Unit {
    override fun invoke() {
        onEditarFicha(ficha)
    }
}
