/*
 * Renders a bold "Entendido" label in the given color. It can only be called inside a Row's scope.
 */
package com.dratetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.EntendidoText(primary: Color) {
    Text("Entendido", color = primary, fontWeight = FontWeight.Bold)
}
