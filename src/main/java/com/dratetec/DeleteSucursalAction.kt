/*
 * A no-argument callback that gives its branch to openSucursalManagement with deletingSucursal as
 * the target. The licence and staff checks that guard renaming therefore also decide whether the
 * deletion state is set.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

/** Opens the delete confirmation for [sucursal], with the same checks as EditSucursalAction. */
internal class DeleteSucursalAction(
    private val sucursal: Sucursal,
    private val mobileLicenseError: MutableState<String?>,
    private val actionMessage: MutableState<String>,
    private val actionIsError: MutableState<Boolean>,
    private val isStaff: MutableState<Boolean>,
    private val deletingSucursal: MutableState<Sucursal?>
) : () -> Unit {
    override fun invoke() {
        openSucursalManagement(sucursal, deletingSucursal, mobileLicenseError, actionMessage, actionIsError, isStaff)
    }
}
