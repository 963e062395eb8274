package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the inventory list in a fixed order: header, summary, search, category filter, then
 * optional status and form rows, then exactly one of loading, error or product list.
 */
private class InventarioScreenLazyColumnContent(
    private val onBack: () -> Unit,
    private val dirty: Int,
    private val inventario: MutableState<List<InventarioItem>>,
    private val lowStock: Int,
    private val totalValor: Double,
    private val search: MutableState<String>,
    private val categorias: List<String>,
    private val categoria: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val pendingSync: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val reloadKey: MutableIntState,
    private val showForm: MutableState<Boolean>,
    private val editing: MutableState<InventarioItem?>,
    private val actionError: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val filtered: State<List<InventarioItem>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(LazyColumn: LazyListScope) {
        LazyColumn.item {
            inventarioScreenItem1(onBack, dirty, inventario)
        }
        LazyColumn.item {
            inventarioScreenItem2(lowStock, totalValor, inventario)
        }
        LazyColumn.item {
            inventarioScreenItem3(search)
        }
        LazyColumn.item {
            inventarioScreenItem4(categorias, categoria)
        }
        // The status row appears when there is a message to show or a sync is still pending, even
        // with a blank message.
        if (inventarioScreenLambda33(statusMessage).isNotBlank() || inventarioScreenLambda30(pendingSync)) {
            LazyColumn.item {
                inventarioScreenItem5(statusMessage, pendingSync, scope, context, token, reloadKey)
            }
        }
        if (inventarioScreenLambda18(showForm)) {
            LazyColumn.item {
                inventarioScreenItem6(showForm, editing, actionError, saving, scope, context, token, inventario, pendingSync, statusMessage)
            }
        }
        // Loading takes priority over an error, and an error replaces the product list entirely.
        if (inventarioScreenLambda9(isLoading)) {
            LazyColumn.item(content = ComposableSingletonsInventarioScreen.lambda3)
        } else if (inventarioScreenLambda12(error) != null) {
            LazyColumn.item {
                inventarioScreenItem7(reloadKey, error)
            }
        } else {
            LazyColumn.item {
                SectionTitleLite(
                    "Productos",
                    "${inventarioScreenLambda39(filtered).size} resultado(s)",
                )
            }
            if (inventarioScreenLambda39(filtered).isEmpty()) {
                LazyColumn.item(content = ComposableSingletonsInventarioScreen.lambda4)
            } else {
                // Reads the filtered list once so that count, key and row content all index the
                // same list.
                val items = inventarioScreenLambda39(filtered)
                LazyColumn.items(
                    count = items.size,
                    key = { index ->
                        items[index].let { "${it.sourceIndex}-${it.cod}" }
                    },
                    contentType = { _ -> null },
                    itemContent = { inventoryIdx ->
                        val item = items[inventoryIdx]
                        InventoryItemCard(
                            item,
                            onEdit = inventoryItemEditAction(item, editing, showForm, actionError),
                            onDelete = inventoryItemDeleteAction(scope, context, token, item, inventario, pendingSync, statusMessage),
                            onSync = inventoryItemSyncAction(scope, context, token, item, inventario, pendingSync, statusMessage),
                        )
                    },
                )
            }
        }
    }
}
