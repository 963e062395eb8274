/*
 * Shows the historial section title with the number of fichas held in shared state.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HistorialTitleItem(
    private val fichas: MutableState<List<FichaOptometrica>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading fichas.value here makes the count recompose whenever the list state changes.
        SectionTitle("Historial optométrico", "${fichas.value.size} ficha(s) registradas")
    }
}
