/*
 * Reacts to a realtime event by launching a coroutine that refreshes patients, throttled through
 * the caller-shared lastRealtimeRefreshAt. If local changes are pending, it hands off to
 * syncPacientesAutomatico. Otherwise it downloads the remote list, shows it as Success and updates
 * the status text.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RealtimeRefreshLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val lastRealtimeRefreshAt: MutableState<Long>,
    private val token: String,
    private val internetDisponible: Boolean,
    private val isSyncingNow: MutableState<Boolean>,
    private val pendingSync: MutableState<Boolean>,
    private val lastSaveMessage: MutableState<String>,
    private val uiState: MutableState<PacientesUiState>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val now = System.currentTimeMillis()
            // Ignore realtime events that arrive within 1.5 s of the last refresh
            if (now - lastRealtimeRefreshAt.value < 1500L) return@launch
            // The time is stored before any sync or fetch starts. An event at 1000 ms therefore
            // makes events up to 2499 ms return early.
            lastRealtimeRefreshAt.value = now
            // With pending local changes, the sync path runs instead of a plain download, which
            // would replace the shown list.
            if (isPacientesPendingSync(context)) {
                syncPacientesAutomatico(
                    token,
                    context,
                    internetDisponible,
                    scope,
                    isSyncingNow,
                    pendingSync,
                    lastSaveMessage,
                    uiState,
                    true
                )
            } else {
                lastSaveMessage.value = "Actualizando pacientes desde la web..."
                // The fetch runs on the IO dispatcher, and the state writes after it resume in the
                // scope's context.
                val remote = withContext(Dispatchers.IO) { fetchPacientes(context, token, true) }
                uiState.value = PacientesUiState.Success(remote)
                // The pending flag is re-read from storage after the fetch instead of being
                // cleared.
                pendingSync.value = isPacientesPendingSync(context)
                lastSaveMessage.value = "Pacientes actualizados desde la web."
            }
        }
    }
}
