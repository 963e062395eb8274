/*
 * Turns a per-staff key function into a lookup by list index.
 */
package com.dratetec

class ItemsKeyLookup(
    private val key: (StaffUsuario) -> Any,
    private val items: List<StaffUsuario>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
