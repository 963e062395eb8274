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
        openSucursalManagement(sucursal, editingSucursal, mobileLicenseError, actionMessage, actionIsError, isStaff)
    }
}

/**
 * Puts [sucursal] into [target] (the dialog's state) unless branch management is not allowed now:
 * the mobile licence's block first, then staff; the reason is shown instead.
 */
internal fun openSucursalManagement(
    sucursal: Sucursal,
    target: MutableState<Sucursal?>,
    mobileLicenseError: MutableState<String?>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    isStaff: MutableState<Boolean>
) {
    val blocked = mobileLicenseError.value ?: if (isStaff.value) "Solo el administrador puede gestionar sucursales." else null
    if (blocked != null) {
        actionMessage.value = blocked
        actionIsError.value = true
    } else {
        target.value = sucursal
    }
}
