package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class FichaItemContent(
    private val items: List<FichaOptometrica>,
    private val onEditarFicha: (FichaOptometrica) -> Unit,
    private val parentDirty: Int,
    private val fichaAEliminarDelegate: MutableState<FichaOptometrica?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller sent no state for the scope (bits 1 to 3 are zero), it is compared here: 4
        // means changed, 2 means unchanged.
        if ((changed and 14) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index is checked the same way in bits 4 to 6: 32 means changed, 16 means unchanged.
        if ((changed and 112) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // A result of 146 (2 + 16 + 128) means scope and index are both unchanged. Only then may
        // the row be skipped.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // The index points into this same list, which the key and content type selectors also
            // read.
            val ficha = this.items.get(index)
            // Click handlers are remembered and rebuilt only when their inputs change.
            composer.startReplaceableGroup(511388516)
            sourceInformation(composer, "CC(remember)P(1,2):Composables.kt#9igjgp")
            // The handler is rebuilt when the callback or the ficha changes, so an edit never
            // receives an earlier ficha.
            val invalidEditar =
                composer.changed(this.onEditarFicha) or composer.changed(ficha)
            var editarValue = composer.rememberedValue()
            if (invalidEditar || editarValue === Composer.Companion.Empty) {
                editarValue = EditarFichaAction(this.onEditarFicha, ficha)
                composer.updateRememberedValue(editarValue)
            }
            composer.endReplaceableGroup()
            val onEditar = editarValue as () -> Unit
            composer.startReplaceableGroup(511388516)
            sourceInformation(composer, "CC(remember)P(1,2):Composables.kt#9igjgp")
            // The handler is rebuilt when the delegate or the ficha changes, so the right ficha is
            // marked for deletion.
            val invalidEliminar = composer.changed(this.fichaAEliminarDelegate) or composer.changed(ficha)
            var eliminarValue = composer.rememberedValue()
            if (invalidEliminar || eliminarValue === Composer.Companion.Empty) {
                eliminarValue = EliminarFichaAction(ficha, this.fichaAEliminarDelegate)
                composer.updateRememberedValue(eliminarValue)
            }
            composer.endReplaceableGroup()
            // With 0, no argument is flagged as unchanged, so the card compares each one itself.
            FichaHistoryCard(ficha,
                onEditar, eliminarValue as () -> Unit, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
