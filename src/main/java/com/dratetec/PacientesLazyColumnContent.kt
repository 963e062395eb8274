/*
 * Builds the patients list as a function applied to a LazyListScope, reading shared Compose state
 * when invoked. A summary header comes first, a save-status row follows only when a message is
 * set, and the load state picks the rest. Each row is a callable object invoked with the item
 * scope it renders into.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class PacientesLazyColumnContent(
    private val pacientes: List<Paciente>,
    private val activeSucursalId: String,
    private val listaFiltrada: State<List<Paciente>>,
    private val searchQuery: MutableState<String>,
    private val pendingSync: MutableState<Boolean>,
    private val lastSaveMessage: MutableState<String>,
    private val isSyncingNow: MutableState<Boolean>,
    private val token: String,
    private val context: Context,
    private val internetDisponible: Boolean,
    private val scope: CoroutineScope,
    private val uiState: MutableState<PacientesUiState>,
    private val downloadMessage: MutableState<String>,
    private val reloadKey: MutableState<Int>,
    private val onPacienteClick: (Paciente) -> Unit,
    private val pacienteAEliminar: MutableState<Paciente?>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            SummaryHeroItem(pacientes, activeSucursalId, listaFiltrada, searchQuery, pendingSync)(this)

        }

        // A blank message adds no row, so the status row appears only while there is text to show.
        if (lastSaveMessage.value.isNotBlank()) {
            listScope.item {
            SaveStatusItem(isSyncingNow, lastSaveMessage, pendingSync, token, context, internetDisponible, scope, uiState)(this)

            }
        }

        // Loading and Error each add a single row. Only Success shows patients, and it checks the
        // filtered list, not the full one.
        when (uiState.value) {
            PacientesUiState.Loading -> {
                listScope.item {
            LoadingItem(downloadMessage)(this)

                }
            }

            is PacientesUiState.Error -> {
                listScope.item {
            PacientesErrorItem(uiState, context, reloadKey)(this)

                }
            }

            is PacientesUiState.Success -> {
                // An empty filtered list shows the empty-state row even when the unfiltered list
                // has patients, for example when a search matches nothing.
                if (listaFiltrada.value.isEmpty()) {
                    listScope.item {
            EmptyItem(searchQuery)(this)

                    }
                } else {
                    listScope.item {
            SectionHeaderItem(searchQuery, listaFiltrada)(this)

                    }
                    // The list is read once, so every card receives the same snapshot that
                    // itemsIndexed walks, and each index points into that list.
                    val lista = listaFiltrada.value
                    // Rows are keyed with PacientesItemKey rather than by position.
                    listScope.itemsIndexed(
            lista,
            key = PacientesItemKey
        ) { index, paciente ->
            PacienteCardItem(lista, onPacienteClick, pacienteAEliminar)(
                this,
                index,
            )

                    }
                }
            }
        }
    }
}
