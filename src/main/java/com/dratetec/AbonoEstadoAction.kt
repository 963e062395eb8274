/*
 * Serves as a no-argument callback that, when invoked, launches a coroutine in the given scope to
 * update and sync this order's state through OpticaRepository.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AbonoEstadoAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val pedido: OrdenTrabajo,
    private val statusMessage: MutableState<String?>,
    private val localReloadKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val actualizado = OpticaRepository.actualizarEstadoOrden(context, token, pedido)
            // Only a true result posts the message and bumps the reload key, which triggers a
            // fresh load; a false result changes neither.
            if (actualizado) {
                statusMessage.value = "Estado actualizado y sincronizado."
                localReloadKey.intValue++
            }
        }
    }
}
