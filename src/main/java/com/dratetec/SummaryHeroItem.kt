/*
 * Lazy-list item content that renders SummaryHeroCard from patient data. It passes the full list
 * size, the filtered list size, the current query, the active sucursal id and the pending-sync
 * flag, in that order.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SummaryHeroItem(
    private val pacientes: List<Paciente>,
    private val activeSucursalId: String,
    private val listaFiltrada: State<List<Paciente>>,
    private val searchQuery: MutableState<String>,
    private val pendingSync: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading the three State values here, during composition, makes the card recompose when
        // they change; pacientes and activeSucursalId stay as captured at construction.
        SummaryHeroCard(
            pacientes.size,
            listaFiltrada.value.size,
            searchQuery.value,
            activeSucursalId,
            pendingSync.value
        )
    }
}
