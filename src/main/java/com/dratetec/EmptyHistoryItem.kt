package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class EmptyHistoryItem(
    private val onNuevaFicha: () -> Unit,
    // Change flags of the enclosing screen composable.
    private val parentDirty: Int,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When nothing relevant changed and skipping is allowed, the previous output is reused.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1229962441, changed, -1,
                    "com.dratetec.ExpedienteOptometricoScreen.<anonymous>.<anonymous>.<anonymous> (ExpedienteOptometricoScreen.kt:1872)")
            }
            // Moves the parent's bits 9 to 12 into the first parameter slot with mask 14; for
            // example 0x1C00 becomes 14.
            EmptyHistoryCard(this.onNuevaFicha, composer,
                this.parentDirty shr 9 and 14)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
