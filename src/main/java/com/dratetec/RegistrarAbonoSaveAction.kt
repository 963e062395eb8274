/*
 * Checks an amount against the order's saldo, then either writes an error message into shared
 * state or hands amount, method and note to onSave.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class RegistrarAbonoSaveAction(
    private val monto: Double,
    private val orden: OrdenTrabajo,
    private val onSave: (Double, String, String) -> Unit,
    private val error: MutableState<String>,
    private val metodo: MutableState<String>,
    private val nota: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        when {
            monto <= 0.0 -> error.value = "Ingrese un monto válido."
            // An amount exactly equal to saldo is accepted.
            monto > orden.saldo -> error.value = "El abono no puede superar el saldo pendiente."
            else -> onSave(monto, metodo.value.trim().ifBlank { "Efectivo" }, nota.value.trim())
        }
    }
}
