/*
 * Draws one work-order row of a lazy list and wires its card to an OrdenParaAbonoAction holding
 * the order and the ordenParaAbono state, and to an AbonoEstadoAction built from the shared scope,
 * context, token, status message and reload key.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class OrdenItemContent(
    private val items: List<OrdenTrabajo>,
    private val ordenParaAbono: MutableState<OrdenTrabajo?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val statusMessage: MutableState<String?>,
    private val localReloadKey: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies the index, which must fall inside items.
        val orden = items[index]
        // Both actions are built anew on each recomposition, unlike the remembered ficha handlers.
        OrdenTrabajoCard(orden, OrdenParaAbonoAction(orden, ordenParaAbono),
            AbonoEstadoAction(coroutineScope, context, token, orden, statusMessage, localReloadKey))
    }
}
