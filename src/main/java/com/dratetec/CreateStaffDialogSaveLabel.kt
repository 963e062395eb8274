/*
 * Draws the save button's content: a small white progress spinner while saving is in progress,
 * otherwise the bold "Guardar" label.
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

internal class CreateStaffDialogSaveLabel(
    private val isSaving: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // isSaving is fixed at construction, so the shown content only changes when a new instance
        // is built with the other flag; the spinner replaces the text rather than sitting beside
        // it.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "Guardar",
                fontWeight = FontWeight.Bold
            )
        }
    }
}
