/*
 * Renders the patient info card as a lazy-list item, holding only the patient and no state.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PatientInfoItemContent(
    private val paciente: Paciente,
) {
    @Composable
    fun LazyItemScope.Content() {
        PatientInfoCard(paciente)
    }
}
