/*
 * Draws the inner row of the delete button, showing a small white spinner in place of the bold
 * label while a save is running.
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

class DeleteStaffCardButtonContent(
    private val isSaving: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        // isSaving is fixed when the instance is built, so switching between spinner and label
        // needs a new instance.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("Eliminar", fontWeight = FontWeight.Bold)
        }
    }
}
