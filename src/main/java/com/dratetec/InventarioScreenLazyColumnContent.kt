/*
 * Builds the inventory screen's lazy list from shared Compose state. It adds fixed header,
 * summary, search and category rows first, then optional sync-status and form rows, then one of
 * three things: a loading card, an error row, or the product section. The constructor holds every
 * state holder plus the coroutine scope, context and token. Each row and each per-item action gets
 * only the part it needs, so rows and actions read and write the same state objects. Which rows
 * appear depends on the state values read each time invoke runs.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class InventarioScreenLazyColumnContent(
    private val onBack: () -> Unit,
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
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            InventoryHeaderItem(onBack, inventario)
        }
        listScope.item {
            InventorySummaryItem(lowStock, totalValor, inventario)
        }
        listScope.item {
            SearchItem(search)
        }
        listScope.item {
            CategoryItem(categorias, categoria)
        }
        // A non-blank message or a pending sync shows the sync-status row. A message of only
        // spaces with no pending sync hides it.
        if (statusMessage.value.isNotBlank() || pendingSync.value) {
            listScope.item {
                InventarioSyncStatusItem(statusMessage, pendingSync, scope, context, token, reloadKey)
            }
        }
        if (showForm.value) {
            listScope.item {
                InventarioFormItem(showForm, editing, actionError, saving, scope, context, token, inventario, pendingSync, statusMessage)
            }
        }
        // Loading takes precedence over an error, so a set error stays hidden while isLoading is
        // true. The product section appears only when neither applies.
        if (isLoading.value) {
            listScope.item { InventoryLoadingCard() }
        } else if (error.value != null) {
            listScope.item {
                InventarioErrorItem(reloadKey, error)
            }
        } else {
            listScope.item {
                SectionTitleLite(
                    "Productos",
                    "${filtered.value.size} resultado(s)",
                )
            }
            if (filtered.value.isEmpty()) {
                listScope.item { InventoryEmptyCard() }
            } else {
                // The filtered list is read once, so the count, key and content lambdas all index
                // the same list.
                val items = filtered.value
                // Each key joins sourceIndex and cod, so sourceIndex 3 and cod "A1" give "3-A1".
                // Keys must be unique within the list, or LazyColumn throws. A null contentType
                // treats all rows alike. Each row builds its actions around its own item.
                listScope.items(
                    count = items.size,
                    key = { index ->
                        items[index].let { "${it.sourceIndex}-${it.cod}" }
                    },
                    contentType = { _ -> null },
                    itemContent = { inventoryIdx ->
                        val item = items[inventoryIdx]
                        InventoryItemCard(
                            item,
                            onEdit = EditItemAction(item, editing, showForm, actionError),
                            onDelete = InventoryItemDeleteAction(scope, context, token, item, inventario, pendingSync, statusMessage),
                            onSync = InventoryItemSyncAction(scope, context, token, item, inventario, pendingSync, statusMessage),
                            onQuickEntry = QuickEntryLaunchAction(scope, context, token, item, inventario, pendingSync, statusMessage),
                            onQuickExit = QuickExitLaunchAction(scope, context, token, item, inventario, pendingSync, statusMessage),
                        )
                    },
                )
            }
        }
    }
}
