/*
 * Renders a bold, padded line with the total fixed at construction; a total of 5 shows "Total de
 * citas registradas: 5" in the citasText colour.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CitasSummaryTotalText(private val total: Int) {
    @Composable
    operator fun invoke() {
        Text(
            "Total de citas registradas: $total",
            Modifier.padding(14.dp),
            color = citasText,
            fontWeight = FontWeight.Bold
        )
    }
}
