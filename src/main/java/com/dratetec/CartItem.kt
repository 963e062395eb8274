package com.dratetec

/**
 * File-private: it pairs one product with a quantity.
 */
private data class CartItem(val product: InventarioItem, val qty: Int)
