/*
 * Callable object that takes an order and launches guardarOrden in the captured scope, passing
 * along the form and status state it was built with. The call returns immediately, and the saving
 * flag, error, form visibility, status and reload key change later as the coroutine runs.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GuardarOrdenHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val isSavingOrden: MutableState<Boolean>,
    private val orderError: MutableState<String?>,
    private val showOrdenForm: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val localReloadKey: MutableIntState,
) : (OrdenTrabajo) -> Unit {
    override fun invoke(orden: OrdenTrabajo) {
        // Each call starts a separate save, so two quick calls both run.
        scope.launch {
            guardarOrden(
                context = context,
                token = token,
                orden = orden,
                isSavingOrden = isSavingOrden,
                orderError = orderError,
                showOrdenForm = showOrdenForm,
                statusMessage = statusMessage,
                localReloadKey = localReloadKey
            )
        }
    }
}
