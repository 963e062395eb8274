/*
 * Turns a per-order content-type function into an index-based lookup over the given list.
 */
package com.dratetec

class OrdenContentTypeSelector(
    private val contentType: (OrdenTrabajo) -> Any?,
    private val items: List<OrdenTrabajo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
