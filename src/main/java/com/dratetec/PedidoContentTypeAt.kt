package com.dratetec

/**
 * Adapts a per-order content-type function to index-based lookups over items.
 */
class PedidoContentTypeAt(
    private val contentType: (PedidoResumen) -> Any?,
    private val items: List<PedidoResumen>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
