/*
 * Turns a per-staff content-type function into a lookup by list index.
 */
package com.dratetec

class ItemsContentTypeLookup(
    private val contentType: (StaffUsuario) -> Any?,
    private val items: List<StaffUsuario>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
