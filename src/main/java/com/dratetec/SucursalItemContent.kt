/*
 * Shows one branch card of a lazy list, chosen by index. It reads the license and mobile error
 * states to decide whether the branch can be selected and whether the user may manage branches. It
 * builds edit, delete and select actions that share the message and error holders, and passes all
 * of these to the card.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SucursalItemContent(
    private val items: List<Sucursal>,
    private val mobileLicenseError: androidx.compose.runtime.MutableState<String?>,
    private val actionMessage: androidx.compose.runtime.MutableState<String>,
    private val actionIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val isStaff: androidx.compose.runtime.MutableState<Boolean>,
    private val editingSucursal: androidx.compose.runtime.MutableState<Sucursal?>,
    private val deletingSucursal: androidx.compose.runtime.MutableState<Sucursal?>,
    private val licenseState: androidx.compose.runtime.MutableState<LicenseAccessState>,
    private val context: android.content.Context,
    private val onSucursalSelected: (Sucursal) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sucursal = this.items[index]
        // Selection needs an active license, no debt block and no mobile license error, so an
        // active license blocked by debt gives false.
        val canSelectSucursal = this.licenseState.value.licenciaActiva &&
            !this.licenseState.value.bloqueoPorDeuda &&
            this.mobileLicenseError.value == null
        // Only non-staff users get management rights on the card.
        val canManageBranches = !this.isStaff.value
        // Keyed on every captured holder and the branch, so a new action is built only when one of
        // them changes.
        val requestEdit = remember(
            this.mobileLicenseError,
            this.actionMessage,
            this.actionIsError,
            this.isStaff,
            this.editingSucursal,
            sucursal
        ) {
            EditSucursalAction(sucursal, this.mobileLicenseError, this.actionMessage, this.actionIsError, this.isStaff, this.editingSucursal)
        }
        val requestDelete = remember(
            this.mobileLicenseError,
            this.actionMessage,
            this.actionIsError,
            this.isStaff,
            this.deletingSucursal,
            sucursal
        ) {
            DeleteSucursalAction(sucursal, this.mobileLicenseError, this.actionMessage, this.actionIsError, this.isStaff, this.deletingSucursal)
        }
        // Unlike edit and delete, this action is not remembered and is rebuilt on each
        // recomposition.
        val selectSucursal = SucursalSelectionAction(
            this.context,
            sucursal,
            this.onSucursalSelected,
            this.mobileLicenseError,
            this.actionMessage,
            this.actionIsError,
            this.licenseState
        )
        PremiumSucursalCard(sucursal, canSelectSucursal, canManageBranches, requestEdit, requestDelete, selectSucursal)
    }
}
