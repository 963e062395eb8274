package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FinanzasConfirmSale(
    private val context: Context,
    private val scope: CoroutineScope,
    private val token: String,
    private val saving: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val cart: MutableState<List<CartItem>>,
    private val productCode: MutableState<String>,
    private val qtyText: MutableState<String>,
    private val reloadKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Saving is set before the coroutine starts, so a second quick tap records no second sale.
        if (saving.value) return
        saving.value = true
        scope.launch {
            actionError.value = null
            val ok = try {
                AppWorkspaceRepository.processVenta(context, token, cart.value.map { it.product to it.qty })
            } catch (ex: Exception) {
                // The screen's own handling of an unreachable server: the cart stays and the error shows.
                saving.value = false
                actionError.value = ex.message ?: "No se pudo cobrar"
                return@launch
            }
            // Saving is reset before branching so it ends on both outcomes; on failure the cart
            // and inputs stay as they were for a retry.
            saving.value = false
            if (ok) {
                cart.value = emptyList()
                productCode.value = ""
                qtyText.value = "1"
                // Changing this counter signals a completed sale to anything keyed on it.
                reloadKey.value++
            } else {
                actionError.value = "No se pudo procesar la venta."
            }
        }
    }
}
