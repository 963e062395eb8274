/*
 * Renders the summary card from citasHoy, pendientes and the current size of the shared citas
 * list.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CitasSummaryItem(
    private val citasHoy: Int,
    private val pendientes: Int,
    private val citas: MutableState<List<CitaAgenda>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        CitasSummaryCard(citasHoy, pendientes, citas.value.size)
    }
}
