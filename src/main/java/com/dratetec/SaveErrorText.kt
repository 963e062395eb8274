/*
 * Shows the current save error message as bold, padded text in FichaRed, recomposing whenever that
 * state changes.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SaveErrorText(private val saveError: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // A null error becomes an empty string, so the Text still renders and keeps its 14dp
        // padding.
        Text(
            saveError.value.orEmpty(),
            modifier = Modifier.padding(14.dp),
            color = FichaRed,
            fontWeight = FontWeight.Bold
        )
    }
}
