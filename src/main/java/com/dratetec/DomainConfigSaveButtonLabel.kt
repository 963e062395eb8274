/*
 * Supplies the content of the domain save button: an 18dp white spinner while a save is in
 * progress, otherwise the bold "Guardar dominio" label.
 */
package com.dratetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class DomainConfigSaveButtonLabel(
    private val isSaving: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        // isSaving is fixed at construction, so switching between spinner and label needs a new
        // instance.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("Guardar dominio", fontWeight = FontWeight.Bold)
        }
    }
}
