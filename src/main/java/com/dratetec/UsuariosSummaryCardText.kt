/*
 * Shows a bold, padded status line for the corporate domain: active in UsersPurple, or pending in
 * UsersOrange.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class UsuariosSummaryCardText(private val dominio: String) {
    @Composable
    fun Content() {
            // The same test drives both the text and the color: a blank dominio or exactly
            // "@optica.com" counts as pending, and any other value counts as active.
            Text(
                text = if (dominio.isNotBlank() && dominio != "@optica.com") {
                    "Dominio corporativo activo: $dominio"
                } else {
                    "Dominio corporativo pendiente. Configure uno antes de crear usuarios."
                },
                modifier = Modifier.padding(14.dp),
                color = if (dominio.isNotBlank() && dominio != "@optica.com") UsersPurple else UsersOrange,
                fontWeight = FontWeight.Bold
            )
        }
}
