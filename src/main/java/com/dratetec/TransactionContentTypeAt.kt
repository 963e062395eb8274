package com.dratetec

/**
 * Adapts a per-movement content-type function to index-based lookups over items.
 */
class TransactionContentTypeAt(
    private val contentType: (CajaMovimiento) -> Any?,
    private val items: List<CajaMovimiento>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
