/*
 * Draws the appointment card at one list index and connects its edit, advance-state and cancel
 * actions to shared Compose state. Edit only sets editing, opens the form and clears actionError.
 * Advance and cancel save an altered copy of the appointment in a coroutine on the given scope,
 * passing the token. Each save then either increments reloadKey or sets actionError.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CitasItemContent(
    private val items: List<CitaAgenda>,
    private val editing: MutableState<CitaAgenda?>,
    private val showForm: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val reloadKey: MutableIntState,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The context is read here during composition because the callbacks below are plain
        // lambdas and cannot read LocalContext themselves.
        val context = LocalContext.current
        // The index must be within items, or the lookup throws.
        val cita = items[index]
        CitaCard(
            cita = cita,
            onEdit = {
                editing.value = cita
                showForm.value = true
                actionError.value = null
            },
            onToggleEstado = {
                // Advances the appointment to its next state
                val nuevoEstado = when (cita.estado) {
                    "Pendiente" -> "Confirmada"
                    "Confirmada" -> "Completada"
                    "Completada" -> "Completada"
                    "Cancelada" -> "Pendiente"
                    else -> "Confirmada"
                }
                coroutineScope.launch {
                    // For example, Pendiente saves as Confirmada, Completada stays Completada, and
                    // an unrecognised estado also saves as Confirmada. Only the copy sent to
                    // saveCita carries the new estado.
                    val ok = AppWorkspaceRepository.saveCita(
                        context = context,
                        token = token,
                        cita = cita.copy(estado = nuevoEstado),
                    )
                    // Only a successful save bumps reloadKey; a failure shows its message.
                    if (ok) {
                        // Each successful save adds exactly one to the counter.
                        reloadKey.intValue = reloadKey.intValue + 1
                    } else {
                        actionError.value = "No se pudo guardar la cita."
                    }
                }
            },
            onCancel = {
                coroutineScope.launch {
                    // Whatever the current estado is, this path saves Cancelada.
                    val ok = AppWorkspaceRepository.saveCita(
                        context = context,
                        token = token,
                        cita = cita.copy(estado = "Cancelada"),
                    )
                    // Success and failure are handled the same way as on the advance path.
                    if (ok) {
                        reloadKey.intValue = reloadKey.intValue + 1
                    } else {
                        actionError.value = "No se pudo guardar la cita."
                    }
                }
            },
        )
    }
}
