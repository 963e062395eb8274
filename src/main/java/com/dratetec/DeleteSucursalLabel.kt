/*
 * Draws the delete-sucursal confirm button's content, showing an 18 dp white spinner while
 * deletion runs and the bold "Sí, eliminar" text otherwise.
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

internal class DeleteSucursalLabel(
    private val isDeleting: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // The flag is fixed per instance; while true, the spinner takes the place of the text
        // instead of appearing next to it.
        if (isDeleting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("Sí, eliminar", fontWeight = FontWeight.Bold)
        }
    }
}
