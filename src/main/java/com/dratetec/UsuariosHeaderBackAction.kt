/*
 * Back action that only forwards the call to the supplied onBack callback.
 */
package com.dratetec

internal class UsuariosHeaderBackAction(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() { onBack() }
}
