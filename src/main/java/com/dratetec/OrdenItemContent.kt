package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class OrdenItemContent(
    private val items: List<OrdenTrabajo>,
    private val ordenParaAbonoDelegate: MutableState<OrdenTrabajo?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val abonoMessageDelegate: MutableState<String?>,
    private val localReloadKeyDelegate: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller sent no state for the scope, it is compared here: 4 means changed, 2 means
        // unchanged.
        if ((changed and 14) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index is checked the same way: 32 means changed, 16 means unchanged.
        if ((changed and 112) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // A result of 146 means scope and index are unchanged, so the row may be skipped.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            val orden = this.items.get(index)
            // Unlike the ficha rows, both handlers are built again on every run and are not
            // remembered, so the card gets new instances each time.
            OrdenTrabajoCard(orden, OrdenParaAbonoSelector(orden,
                this.ordenParaAbonoDelegate), AbonoAction(this.coroutineScope, this.context,
                this.token, orden, this.abonoMessageDelegate, this.localReloadKeyDelegate),
                composer, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
