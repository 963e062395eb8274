package com.dratetec

/**
 * Maps a list index to the key of the order at that index.
 */
class PedidoKeyAt(
    private val key: (PedidoResumen) -> Any,
    private val items: List<PedidoResumen>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
