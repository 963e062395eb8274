/*
 * Callable object that closes the order form and clears the order error, the counterpart of the
 * opening action.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CerrarFormularioOrden(
    private val showOrdenForm: MutableState<Boolean>,
    private val orderError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showOrdenForm.value = false
        orderError.value = null
    }
}
