/*
 * Shows the guides flag as bold on/off text and can only be called inside a Row. Reading
 * showGuides.value here makes the label recompose whenever CartillaGuidesToggle or
 * CartillaPanelReset changes the flag.
 */
package com.dratetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.CartillaGuidesLabel(showGuides: MutableState<Boolean>) {
        Text(
            text = if (showGuides.value) "Guías ON" else "Guías OFF",
            fontWeight = FontWeight.Bold
        )
    }
