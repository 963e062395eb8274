/*
 * Renders the certificate panel as a lazy-list item from the patient and the current fichas list.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CertificadoItemContent(
    private val paciente: Paciente,
    private val certSelectedIndex: MutableIntState,
    private val fichas: MutableState<List<FichaOptometrica>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The panel reads the selected index from shared state, and its callback writes the newly
        // chosen index back there.
        CertificadoVisualPanel(
            paciente,
            fichas.value,
            certSelectedIndex.intValue,
        ) { certSelectedIndex.intValue = it }
    }
}
