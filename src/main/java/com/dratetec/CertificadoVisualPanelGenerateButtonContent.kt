/*
 * Draws the contents of the generate button, showing a small white spinner in place of the bold
 * label while isGenerating is true.
 */
package com.dratetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CertificadoVisualPanelGenerateButtonContent(
    private val isGenerating: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The state is read during composition, so changing isGenerating recomposes the button and
        // swaps spinner and label.
        if (isGenerating.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("Generar y sincronizar certificado", fontWeight = FontWeight.Bold)
        }
    }
}
