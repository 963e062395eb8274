package com.dratetec

/**
 * It pairs one product with a quantity.
 */
internal data class CartItem(val product: InventarioItem, val qty: Int)
