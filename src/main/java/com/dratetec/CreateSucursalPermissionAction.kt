/*
 * Handles a create-branch request as a no-argument callback. A pending mobile license error blocks
 * it first. Otherwise validarPermisoCrearSucursal decides from the state values read at call time.
 * The outcome either opens the create dialog or writes an error message for the UI.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CreateSucursalPermissionAction(
    private val mobileLicenseError: MutableState<String?>,
    private val actionMessage: MutableState<String>,
    private val actionIsError: MutableState<Boolean>,
    private val isStaff: MutableState<Boolean>,
    private val sucursales: MutableState<List<Sucursal>>,
    private val maxPermitidas: MutableIntState,
    private val licenseState: MutableState<LicenseAccessState>,
    private val showCreateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A mobile license error takes precedence, so validation is skipped entirely while it is
        // set.
        if (mobileLicenseError.value != null) {
            actionMessage.value = mobileLicenseError.value.orEmpty()
            actionIsError.value = true
            return
        }

        // null means creation is allowed; otherwise it is the reason it is not
        val msg = validarPermisoCrearSucursal(
            isStaff = isStaff.value,
            usadas = sucursales.value.size,
            maxPermitidas = maxPermitidas.intValue,
            licenseState = licenseState.value
        )

        if (msg == null) {
            showCreateDialog.value = true
        } else {
            actionMessage.value = msg
            actionIsError.value = true
        }
    }
}
