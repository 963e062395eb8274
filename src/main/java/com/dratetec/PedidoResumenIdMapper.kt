/*
 * Function object that maps a PedidoResumen to its id, typed as Any.
 */
package com.dratetec

internal object PedidoResumenIdMapper : (PedidoResumen) -> Any {
    override fun invoke(it: PedidoResumen): Any = it.id
}
