/*
 * Builds the list's section header, choosing the title and subtitle by whether the search query is
 * blank.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SectionHeaderItem(
    private val searchQuery: MutableState<String>,
    private val listaFiltrada: State<List<Paciente>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A query of only spaces counts as blank and keeps the all-patients header. Otherwise,
        // with 3 filtered patients, the subtitle reads "3 coincidencia(s) encontradas".
        SectionTitleLite(
            title = if (searchQuery.value.isBlank()) {
                "Todos los pacientes"
            } else {
                "Resultados"
            },
            subtitle = if (searchQuery.value.isBlank()) {
                "Toque una tarjeta para ver el detalle"
            } else {
                "${listaFiltrada.value.size} coincidencia(s) encontradas"
            }
        )
    }
}
