/*
 * Zero-argument callback that forwards its fixed cart item to onRemove.
 */
package com.dratetec

private class PosRemoveAction(
    private val onRemove: (CartItem) -> Unit,
    private val item: CartItem
) : () -> Unit {
    override fun invoke() {
        onRemove(item)
    }
}
