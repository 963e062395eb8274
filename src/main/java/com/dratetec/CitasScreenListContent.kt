/*
 * Fills a lazy list for the appointments screen. Header, summary, search and filter rows always
 * come first, then the form row when it is open. After that comes exactly one of a loading card,
 * an error item, or the agenda title followed by either an empty card or one row per filtered
 * appointment. Most constructor values are shared Compose states handed on to the item classes, so
 * the layout follows their current values.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class CitasScreenListContent(
    private val citasHoy: Int,
    private val onBack: () -> Unit,
    private val pendientes: Int,
    private val citas: MutableState<List<CitaAgenda>>,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val editing: MutableState<CitaAgenda?>,
    private val actionError: MutableState<String?>,
    private val pacientes: MutableState<List<Paciente>>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val reloadKey: MutableIntState,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val filtered: State<List<CitaAgenda>>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            CitasHeaderItem(citasHoy, onBack)(this)
        }
        listScope.item {
            CitasSummaryItem(citasHoy, pendientes, citas)(this)
        }
        listScope.item {
            CitaSearchItem(search)(this)
        }
        listScope.item {
            CitaFilterItem(filter)(this)
        }

        // The form row is added only while showForm is true, and it receives the editing, error,
        // saving and reloadKey states it works with.
        if (showForm.value) {
            listScope.item {
                CitaFormItem(showForm, editing, actionError, pacientes, saving, scope, token, reloadKey)(this)
            }
        }

        when {
            // Loading is checked before error, so when both are set only the loading card is
            // shown.
            isLoading.value -> listScope.item {
                WorkspaceLoadingCard()
            }

            error.value != null -> listScope.item {
                CitasErrorItem(reloadKey, error)(this)
            }

            else -> {
                // The title row is shown even when the filtered list is empty, and the empty card
                // then follows it.
                listScope.item {
                    CitasAgendaTitleItem(filtered)(this)
                }
                if (filtered.value.isEmpty()) {
                    listScope.item { WorkspaceEmptyCard("Sin citas", "No hay citas que coincidan.") }
                } else {
                    // Keys must be unique: a duplicate id makes LazyColumn throw, so the key holds
                    // the stored position too (CitaSourceKey).
                    val list = filtered.value
                    // A single snapshot of the filtered list feeds count, keys, content types and
                    // rows, so they all index the same entries; three entries give indices 0 to 2.
                    listScope.items(
                        count = list.size,
                        key = CitasItemKey(CitaSourceKey, list),
                        contentType = CitasItemContentType(CitasItemNullContentType, list)
                    ) { i ->
                        CitasItemContent(list, editing, showForm, actionError, scope, token, reloadKey)(this, i)
                    }
                }
            }
        }
    }
}
