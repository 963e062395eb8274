/*
 * Shows the current value of a shared error state as bold red text with padding. Because it reads
 * errorMessage.value during composition, it redraws whenever that state changes, and an empty
 * message still takes up its padding.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NuevoPacienteErrorText(errorMessage: MutableState<String>) {
    Text(
        text = errorMessage.value,
        modifier = Modifier.padding(14.dp),
        color = NuevoPacienteRed,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp
    )
}
