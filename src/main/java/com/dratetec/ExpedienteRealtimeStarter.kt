/*
 * Callable object that launches a coroutine in the given scope on each call, refreshing a
 * patient's record through refreshExpedienteRealtime. The state holders it captures at
 * construction are passed through unchanged, so the refresh writes into the same state the caller
 * observes.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExpedienteRealtimeStarter(
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val paciente: Paciente,
    private val lastRealtimeRefreshAt: MutableState<Long>,
    private val fichas: MutableState<List<FichaOptometrica>>,
    private val pedidos: MutableState<List<OrdenTrabajo>>,
    private val error: MutableState<String?>,
    private val certSelectedIndex: MutableIntState,
    private val statusMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once without waiting, and repeated calls each start their own refresh;
        // nothing here cancels or merges them.
        scope.launch {
            refreshExpedienteRealtime(
                context = context,
                token = token,
                paciente = paciente,
                lastRealtimeRefreshAt = lastRealtimeRefreshAt,
                fichas = fichas,
                pedidos = pedidos,
                error = error,
                certSelectedIndex = certSelectedIndex,
                statusMessage = statusMessage
            )
        }
    }
}
