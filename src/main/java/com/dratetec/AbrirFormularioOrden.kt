/*
 * Callable object that opens the order form and clears any earlier order error in one call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class AbrirFormularioOrden(
    private val showOrdenForm: MutableState<Boolean>,
    private val orderError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showOrdenForm.value = true
        orderError.value = null
    }
}
