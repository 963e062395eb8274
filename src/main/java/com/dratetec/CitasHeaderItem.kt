package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CitasHeaderItem(
    private val citasHoy: Int,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // citasHoy is shown as text, and onBack is passed to ModuleHeader as is.
        ModuleHeader("Citas", "Agenda visual", citasHoy.toString(), onBack)
    }
}
