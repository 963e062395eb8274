/*
 * Shows the agenda section header with the number of appointments in the filtered list.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class CitasAgendaTitleItem(
    private val filtered: State<List<CitaAgenda>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading filtered.value during composition makes this header recompose whenever the
        // filtered list changes, so the count stays current.
        SectionTitleLite("Agenda", "${filtered.value.size} cita(s)")
    }
}
