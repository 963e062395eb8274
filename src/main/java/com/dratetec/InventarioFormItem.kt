/*
 * Wraps the inventory form card as a list item, wiring cancel and save to shared screen state;
 * saves run in the given coroutine scope.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.InventarioFormItem(
    showForm: MutableState<Boolean>,
    editing: MutableState<InventarioItem?>,
    actionError: MutableState<String?>,
    savingState: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    token: String,
    inventario: MutableState<List<InventarioItem>>,
    pendingSync: MutableState<Boolean>,
    statusMessage: MutableState<String>
) {
    InventoryFormCard(
        editing = editing.value,
        saving = savingState.value,
        actionError = actionError.value,
        onCancel = {
            showForm.value = false
            editing.value = null
            actionError.value = null
        },
        onSave = { item ->
            scope.launch {
                // Set before the call so the card shows saving; the previous error is cleared.
                savingState.value = true
                actionError.value = null
                val result = saveInventoryItemOfflineFirst(context, token, item)
                // Reset before branching, so it is off on both success and failure.
                savingState.value = false
                if (result.ok) {
                    inventario.value = result.items
                    pendingSync.value = result.pendingSync
                    statusMessage.value = result.message
                    showForm.value = false
                    editing.value = null
                } else {
                    // On failure the form stays open with the edited item; blank messages get a
                    // fallback.
                    actionError.value = result.message.ifBlank { "No se pudo guardar el producto." }
                }
            }
        }
    )
}
