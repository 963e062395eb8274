/*
 * Renders a full-width, rounded add-staff button as a lazy-list row. Its click goes straight to
 * the caller's onAddStaff, and it is enabled only when the branch list it was given is non-empty.
 */
package com.dratetec

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class AddStaffButtonItem(
    private val sucursales: List<Sucursal>,
    private val onAddStaff: () -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Staff can only be added once at least one branch exists
        val hasSucursales = sucursales.isNotEmpty()
        // While disabled, a tap does not call onAddStaff. The content turns sucSub, and the
        // container falls back to the ButtonDefaults disabled colour.
        Button(
            onClick = onAddStaff,
            modifier = Modifier.fillMaxWidth(),
            enabled = hasSucursales,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SucBlue,
                contentColor = Color.White,
                disabledContentColor = sucSub
            ),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 16.dp)
        ) {
            Text("Agregar personal")
        }
    }
}
