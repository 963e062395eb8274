/*
 * Turns a per-ficha key function into an index-based key lookup over the list.
 */
package com.dratetec

class FichaKeySelector(
    private val key: (FichaOptometrica) -> Any,
    private val items: List<FichaOptometrica>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
