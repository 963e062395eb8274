/*
 * Turns a per-order key function into an index-based key lookup over the list.
 */
package com.dratetec

class OrdenKeySelector(
    private val key: (OrdenTrabajo) -> Any,
    private val items: List<OrdenTrabajo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
