/*
 * Builds a screen with a round back control, a bold title above a muted subtitle, and a full-width
 * rounded card below them, all coloured from OpticaThemeRuntime. The caller's onBack lambda
 * reaches the back control only wrapped in OnBackInvoker.
 */
package com.dratetec

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DashboardPlaceholderScreen(title: String, subtitle: String, onBack: () -> Unit) {
    // The Column's background is set before both paddings, so the bg colour fills the whole area.
    // The scaffold's innerPadding is applied first and the fixed 18dp margin after it, so content
    // sits 18dp inside the scaffold insets.
    Scaffold(containerColor = OpticaThemeRuntime.bg) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(OpticaThemeRuntime.bg)
                .padding(innerPadding)
                .padding(18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 44dp CircleShape surface gives the back action a round card-coloured button
                // with a 2dp shadow.
                Surface(Modifier.size(44.dp), shape = CircleShape, color = OpticaThemeRuntime.card, shadowElevation = 2.dp) {
                    DashAction(Icons.Default.KeyboardArrowLeft, "Volver", OnBackInvoker(onBack))
                }
                // The 14dp spacer keeps the title block clear of the round button.
                Spacer(Modifier.width(14.dp))
                Column {
                    // The title at 31sp bold and the subtitle at 15sp muted form the header
                    // hierarchy.
                    Text(title, color = OpticaThemeRuntime.text, fontSize = 31.sp, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = OpticaThemeRuntime.muted, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
            // With 0dp elevation and an empty content block, the card draws as a flat rounded
            // panel in the card colour, 24dp below the header.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(30.dp),
                colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
                elevation = CardDefaults.cardElevation(0.dp)
            ) {
            }
        }
    }
}
