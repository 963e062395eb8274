package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class HistorialTitleItem(
    private val fichasDelegate: MutableState<List<FichaOptometrica>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the change flags report no relevant change and the composer allows skipping, the
        // earlier output is kept and the body is not run again.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1296301938, changed, -1,
                    "com.dratetec.ExpedienteOptometricoScreen.<anonymous>.<anonymous>.<anonymous> (ExpedienteOptometricoScreen.kt:1864)")
            }
            // The count is read from the state on every run, so an empty list shows "0 ficha(s)
            // registradas".
            SectionTitle("Historial optométrico",
                "${fichasOf(this.fichasDelegate).size} ficha(s) registradas",
                composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
