/*
 * Shows the appointment form card as a lazy list item and wires its cancel and save callbacks to
 * state shared with the screen. Saving runs in the given coroutine scope. It sets the saving flag,
 * clears any error and calls the repository. It then either closes the form and bumps the reload
 * key, or sets an error message.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CitaFormItem(
    private val showForm: MutableState<Boolean>,
    private val editing: MutableState<CitaAgenda?>,
    private val actionError: MutableState<String?>,
    private val pacientes: MutableState<List<Paciente>>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val reloadKey: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Read during composition because the save lambda runs later, outside composition, where
        // CompositionLocals cannot be read.
        val context = LocalContext.current
        CitaFormCard(
            editing = editing.value,
            pacientes = pacientes.value,
            saving = saving.value,
            error = actionError.value,
            onCancel = {
                showForm.value = false
                editing.value = null
                actionError.value = null
            },
            onSave = { cita ->
                scope.launch {
                    // Set before the suspending call, so the card sees the in-progress flag while
                    // it runs.
                    saving.value = true
                    actionError.value = null
                    val saved = AppWorkspaceRepository.saveCita(context, token, cita)
                    saving.value = false
                    if (saved) {
                        showForm.value = false
                        editing.value = null
                        // Bumping the key triggers a reload of the list
                        reloadKey.intValue++
                    } else {
                        // The form stays open, and this message reaches the card as its error on
                        // the next recomposition.
                        actionError.value = "No se pudo guardar la cita."
                    }
                }
            }
        )
    }
}
