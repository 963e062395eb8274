/*
 * Renders the patient card for one lazy list row. Tapping the card passes that patient to the
 * click callback. The delete action only stores the patient in pacienteAEliminar and removes
 * nothing.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PacienteCardItem(
    private val items: List<Paciente>,
    private val onPacienteClick: (Paciente) -> Unit,
    private val pacienteAEliminar: MutableState<Paciente?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within the bounds of items, or this throws.
        val paciente = items[index]
        ApplePacienteCard(
            paciente = paciente,
            onClick = { onPacienteClick(paciente) },
            onDeleteClick = { pacienteAEliminar.value = paciente }
        )
    }
}
