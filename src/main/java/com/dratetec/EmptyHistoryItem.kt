package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The historial tab's row for a patient with no exams: the card that starts the first one. */
internal class EmptyHistoryItem(
    private val onNuevaFicha: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyHistoryCard(onNuevaFicha)
    }
}
