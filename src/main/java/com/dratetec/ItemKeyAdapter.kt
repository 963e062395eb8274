/*
 * Maps a list index to the key computed for that item.
 */
package com.dratetec

private class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
