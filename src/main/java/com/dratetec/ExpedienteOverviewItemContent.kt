/*
 * Renders the patient's expediente overview card as a lazy-list item.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpedienteOverviewItemContent(
    private val paciente: Paciente,
    private val fichas: MutableState<List<FichaOptometrica>>,
    private val pedidos: MutableState<List<OrdenTrabajo>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading fichas and pedidos here makes the card recompose with their latest values
        // whenever either changes.
        ExpedienteOverviewCard(
            paciente,
            fichas.value,
            pedidos.value,
        )
    }
}
