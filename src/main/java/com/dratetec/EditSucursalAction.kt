package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Opens the rename dialog for [sucursal]: not while the mobile licence blocks the app (its text is
 * shown), and never for staff, who don't manage branches.
 */
internal class EditSucursalAction(
    private val sucursal: Sucursal,
    private val mobileLicenseError: MutableState<String?>,
    private val actionMessage: MutableState<String>,
    private val actionIsError: MutableState<Boolean>,
    private val isStaff: MutableState<Boolean>,
    private val editingSucursal: MutableState<Sucursal?>
) : () -> Unit {
    override fun invoke() {
        val blocked = sucursalManagementBlock(mobileLicenseError, isStaff)
        if (blocked != null) {
            actionMessage.value = blocked
            actionIsError.value = true
            return
        }
        editingSucursal.value = sucursal
    }
}

/** Why branch management is not allowed now, or null: the mobile licence's block first, then staff. */
internal fun sucursalManagementBlock(mobileLicenseError: MutableState<String?>, isStaff: MutableState<Boolean>): String? =
    mobileLicenseError.value ?: if (isStaff.value) "Solo el administrador puede gestionar sucursales." else null
