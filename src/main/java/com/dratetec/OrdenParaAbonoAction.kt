/*
 * Click callback that stores this order in shared state as the one selected for an abono.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class OrdenParaAbonoAction(
    private val pedido: OrdenTrabajo,
    private val ordenParaAbono: MutableState<OrdenTrabajo?>,
) : () -> Unit {
    override fun invoke() {
        ordenParaAbono.value = pedido
    }
}
