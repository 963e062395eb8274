/*
 * Shows the current error message in bold 13sp red text with 12dp padding, and redraws whenever a
 * caller changes the message, since it reads error.value.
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
fun RegistrarAbonoErrorText(error: MutableState<String>) {
    Text(error.value, modifier = Modifier.padding(12.dp), color = ExpRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
