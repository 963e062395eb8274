package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FichaItemContent(
    private val items: List<FichaOptometrica>,
    private val onEditarFicha: (FichaOptometrica) -> Unit,
    private val fichaAEliminar: MutableState<FichaOptometrica?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index points into this same list, which the key and content type selectors also
        // read.
        val ficha = items[index]
        // The handlers are rebuilt when their inputs change, so an edit or a deletion never
        // receives an earlier ficha.
        val onEditar = remember(onEditarFicha, ficha) { EditarFichaAction(onEditarFicha, ficha) }
        val onEliminar = remember(fichaAEliminar, ficha) { EliminarFichaAction(ficha, fichaAEliminar) }
        FichaHistoryCard(ficha, onEditar, onEliminar)
    }
}
