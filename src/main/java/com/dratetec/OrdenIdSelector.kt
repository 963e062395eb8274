/*
 * Function object that maps an order to its id, usable as a list key.
 */
package com.dratetec

internal object OrdenIdSelector : (OrdenTrabajo) -> Any {
    override fun invoke(it: OrdenTrabajo): Any = it.id
}
