/*
 * Draws the create button's content: a white 18 dp spinner with a 2 dp stroke while creating,
 * otherwise the bold "Crear" text.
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

internal class CreateSucursalLabel(
    private val isCreating: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // isCreating is a constructor value, so switching between spinner and text needs a new
        // instance.
        if (isCreating) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                "Crear",
                fontWeight = FontWeight.Bold
            )
        }
    }
}
