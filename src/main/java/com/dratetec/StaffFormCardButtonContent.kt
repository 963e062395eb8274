/*
 * Draws the inside of a form button's row: a small white progress spinner while saving, otherwise
 * a bold text label.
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

class StaffFormCardButtonContent(
    private val isSaving: Boolean,
    private val editing: Boolean
) {
    @Composable
    fun RowScope.Content() {
            // isSaving is checked before editing, so while a save runs no label is shown in either
            // mode.
            if (isSaving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                // The label follows the mode: editing true shows "Guardar", false shows "Crear".
                Text(if (editing) "Guardar" else "Crear", fontWeight = FontWeight.Bold)
            }
        }
}
