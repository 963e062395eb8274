/*
 * Renders the point-of-sale card in a lazy list and turns its events into changes on shared state.
 * Pressing Add reads the product code and quantity text. A found product with a positive quantity
 * that fits its stock is appended to the cart and both inputs reset. Otherwise only the error text
 * changes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FinanzasPosItem(
    private val productCode: MutableState<String>,
    private val qtyText: MutableState<String>,
    private val totalCart: Double,
    private val data: MutableState<WorkspaceMobileData>,
    private val actionError: MutableState<String?>,
    private val cart: MutableState<List<CartItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        PosCard(
            inventario = data.value.inventario,
            productCode = productCode.value,
            onProductCodeChange = { productCode.value = it },
            qtyText = qtyText.value,
            onQtyTextChange = { qtyText.value = it },
            cart = cart.value,
            totalCart = totalCart,
            actionError = actionError.value,
            onAdd = {
                val product = posProduct(data.value.inventario, productCode.value)
                val qty = qtyText.value.toIntOrNull() ?: 1
                when {
                    product == null -> {
                        actionError.value = "Producto no encontrado."
                    }
                    // Text that is not an integer already fell back to 1 above, so only values
                    // such as "0" or "-2" end here.
                    qty <= 0 -> actionError.value = "Cantidad inválida."
                    // What the cart already holds of this product counts against its stock.
                    product.stock < qty + cart.value.filter { it.product == product }.sumOf { it.qty } ->
                        actionError.value = "Stock insuficiente."
                    else -> {
                        actionError.value = null
                        // Each add appends a new entry even when the product is already in the
                        // cart, so one product can have several entries.
                        cart.value = cart.value + CartItem(product, qty)
                        productCode.value = ""
                        // Resetting to "1" matches the fallback used when the quantity text can't
                        // be parsed.
                        qtyText.value = "1"
                    }
                }
            },
            onRemove = { entry ->
                cart.value = cart.value.filter { it != entry }
            }
        )
    }
}
