/*
 * Draws the inner content of a save button. While saving is true it shows a 20 dp white spinner
 * with a 2 dp stroke in place of the label. Otherwise it shows the bold text "Guardar", so the two
 * never appear together.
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

@Composable
private fun RowScope.GastoSaveContent(saving: Boolean) {
    if (saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Guardar", fontWeight = FontWeight.Bold)
    }
}
