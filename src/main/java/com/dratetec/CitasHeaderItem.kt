package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CitasHeaderItem(
    private val citasHoy: Int,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // citasHoy is shown as text, and onBack is passed to CitasHeader as is.
        CitasHeader("Citas", "Agenda visual", citasHoy.toString(), onBack)
    }
}
