package com.dratetec

/**
 * It pairs one product with a quantity.
 */
internal data class CartItem(val product: InventarioItem, val qty: Int)

/**
 * The product the POS field names: an exact code, ignoring case, wins over a description that
 * contains the text, wherever each stands in the list. A blank field names none.
 */
internal fun posProduct(inventario: List<InventarioItem>, text: String): InventarioItem? {
    val code = text.trim()
    if (code.isBlank()) return null
    return inventario.firstOrNull { it.cod.equals(code, ignoreCase = true) }
        ?: inventario.firstOrNull { it.desc.contains(code, ignoreCase = true) }
}
