/*
 * Click handler that removes one unit from an item's stock. It launches a coroutine in the given
 * scope, then copies the returned list, pending-sync flag and message into shared state.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QuickExitLaunchAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val item: InventarioItem,
    private val inventario: MutableState<List<InventarioItem>>,
    private val pendingSync: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Passes a delta of -1 with its label. The call suspends inside the launched
            // coroutine, so the click returns at once.
            val result = adjustInventoryStockOfflineFirst(
                context,
                token,
                item,
                -1,
                "Salida rápida"
            )
            // All three states are written only after the adjustment returns, so they stay
            // consistent with one result.
            inventario.value = result.items
            pendingSync.value = result.pendingSync
            statusMessage.value = result.message
        }
    }
}
