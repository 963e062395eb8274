/*
 * Runs a throttled dashboard refresh as a plain callback. Each call launches a coroutine that
 * fetches the active workspace with the current token and passes the result to applyDashboardInfo,
 * tagged "realtime", which writes it into the shared Compose state holders. A call within 1.5 s of
 * the last accepted one is dropped. Failures are logged and not rethrown.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * It implements () -> Unit so callers can pass it wherever a no-argument callback is expected. The
 * caller owns the state holders and observes them for updates.
 */
class DashboardRealtimeRefreshLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val lastRealtimeRefreshAt: MutableState<Long>,
    private val token: MutableState<String>,
    private val activeInfo: MutableState<DashboardWorkspaceInfo>,
    private val patientCount: MutableIntState,
    private val appointmentCount: MutableIntState,
    private val inventoryCount: MutableIntState,
    private val cajaDiaria: MutableDoubleState,
    private val pendingSync: MutableState<Boolean>,
    private val syncMessage: MutableState<String>,
    private val lastSync: MutableState<String>,
    private val onlineState: MutableState<String>,
    private val cloudSyncEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val now = System.currentTimeMillis()

            // Throttle realtime refreshes to at most one every 1.5 seconds
            if (now - lastRealtimeRefreshAt.value < 1_500L) return@launch

            // The timestamp is set before the fetch, so a failed fetch still blocks retries for
            // 1.5 s. For example, a call stamped at 1000 ms causes a call at 2400 ms to be
            // skipped.
            lastRealtimeRefreshAt.value = now

            try {
                val info = fetchActiveDashboardWorkspace(
                    context,
                    token.value
                )

                applyDashboardInfo(
                    activeInfo,
                    patientCount,
                    appointmentCount,
                    inventoryCount,
                    cajaDiaria,
                    pendingSync,
                    syncMessage,
                    lastSync,
                    onlineState,
                    cloudSyncEnabled,
                    info,
                    "realtime"
                )

            } catch (e: Exception) {

                Log.e(
                    "DASHBOARD_REALTIME",
                    "No se pudo refrescar dashboard en tiempo real",
                    e
                )
            }
        }
    }
}
