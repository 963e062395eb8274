/*
 * Turns a per-ficha content-type function into an index-based lookup over the given list.
 */
package com.dratetec

class FichaContentTypeSelector(
    private val contentType: (FichaOptometrica) -> Any?,
    private val items: List<FichaOptometrica>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
