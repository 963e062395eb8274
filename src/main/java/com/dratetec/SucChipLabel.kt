/*
 * Draws a chip's option text in extra-bold, centred 10sp type, white when active and sucSub
 * otherwise.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: active and option are fixed at construction, so a changed selection
 * needs a new instance.
 */
class SucChipLabel(private val active: Boolean, private val option: String) {
    @Composable
    operator fun invoke() {
        // A single 10sp line with an ellipsis stops long options from widening or wrapping the
        // chip.
        Text(
            option,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 10.dp),
            color = if (active) {
                Color.White
            } else {
                sucSub
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
