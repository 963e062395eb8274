package com.dratetec

/**
 * Maps a list index to the key of the movement stored there.
 */
class TransactionKeyAt(
    private val key: (CajaMovimiento) -> Any,
    private val items: List<CajaMovimiento>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
