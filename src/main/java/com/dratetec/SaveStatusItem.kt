/*
 * Shows the sync status card as a lazy list item and wires its sync button to a new
 * SyncPacientesAction, built from the stored token, context, connectivity flag, scope and shared
 * states. The card reads three MutableState values, so it recomposes when any of them changes.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * internetDisponible is a plain Boolean captured at construction, so each sync action sees the
 * value from when this item was built.
 */
internal class SaveStatusItem(
    private val isSyncingNow: MutableState<Boolean>,
    private val lastSaveMessage: MutableState<String>,
    private val pendingSync: MutableState<Boolean>,
    private val token: String,
    private val context: Context,
    private val internetDisponible: Boolean,
    private val scope: CoroutineScope,
    private val uiState: MutableState<PacientesUiState>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // While syncing, the fixed sync text replaces the last save message and the card counts as
        // pending. Retry runs in the CoroutineScope field.
        InventorySyncStatusCard(
            message = if (isSyncingNow.value) "Sincronizando pacientes con la nube..." else lastSaveMessage.value,
            pendingSync = pendingSync.value || isSyncingNow.value,
            onSync = { SyncPacientesAction(token = token, context = context, internetDisponible = internetDisponible, scope = scope, isSyncingNow = isSyncingNow, pendingSync = pendingSync, lastSaveMessage = lastSaveMessage, uiState = uiState)() }
        )
    }
}
