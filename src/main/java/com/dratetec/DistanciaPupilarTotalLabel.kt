/*
 * Displays the estimated binocular pupillary distance in bold blue 18sp text with a millimetre
 * suffix, passing the value through formatOne. Reading dpTotal.value inside the composable makes
 * the label recompose whenever that state changes, so the caller only has to update the state.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DistanciaPupilarTotalLabel(dpTotal: State<Float>) {
        Text(
            text = "DP binocular estimada: ${formatOne(dpTotal.value)} mm",
            modifier = Modifier.padding(14.dp),
            color = ToolBlue,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
