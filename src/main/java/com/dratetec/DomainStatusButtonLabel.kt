/*
 * Supplies extra-bold text for the domain status button: "Cambiar dominio" when a domain is
 * configured, otherwise "Configurar dominio ahora".
 */
package com.dratetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class DomainStatusButtonLabel(
    private val configured: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (configured) "Cambiar dominio" else "Configurar dominio ahora",
            fontWeight = FontWeight.ExtraBold
        )
    }
}
