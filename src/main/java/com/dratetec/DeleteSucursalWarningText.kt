/*
 * Renders a padded warning that deleting the given sucursal removes its whole PocketBase
 * workspace, naming the sucursal by its id.
 */
package com.dratetec

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DeleteSucursalWarningText(
    private val sucursal: Sucursal
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Advertencia crítica: eliminarás “${sucursal.sucursalId}”. Esto elimina el workspace completo de esa sucursal en PocketBase.",
            modifier = Modifier.padding(14.dp),
            color = SucText,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
}
