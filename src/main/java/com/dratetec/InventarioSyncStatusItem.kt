/*
 * Shows the sync status card and, on its sync action, runs an immediate inventory sync in the
 * given scope, then updates the pending flag and message and bumps the reload counter.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.InventarioSyncStatusItem(
    statusMessage: MutableState<String>,
    pendingSync: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    token: String,
    reloadKey: MutableIntState
) {
    InventorySyncStatusCard(
        message = statusMessage.value.ifBlank { "Hay cambios locales pendientes de sincronización." },
        pendingSync = pendingSync.value,
        onSync = {
            scope.launch {
                val ok = syncInventoryNow(context, token)
                // Still pending only when the sync failed.
                pendingSync.value = !ok
                statusMessage.value = if (ok) {
                    "Inventario guardado y sincronizado."
                } else {
                    "No se pudo sincronizar. El inventario sigue guardado localmente."
                }
                // Bumped after either outcome.
                reloadKey.intValue += 1
            }
        }
    )
}
