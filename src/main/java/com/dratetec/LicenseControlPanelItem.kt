/*
 * Builds the license control panel as a lazy list item from counts and flags read from shared
 * Compose state, plus three callbacks. Retry bumps reloadKey, logout clears the local session and
 * then calls onBack, and create-branch runs the permission check. The callbacks receive the
 * MutableState holders themselves rather than their values, so they read fresh values when tapped.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LicenseControlPanelItem(
    private val context: Context,
    private val reloadKey: MutableIntState,
    private val mobileLicenseError: MutableState<String?>,
    private val actionMessage: MutableState<String>,
    private val actionIsError: MutableState<Boolean>,
    private val isStaff: MutableState<Boolean>,
    private val sucursales: MutableState<List<Sucursal>>,
    private val maxPermitidas: MutableIntState,
    private val licenseState: MutableState<LicenseAccessState>,
    private val showCreateDialog: MutableState<Boolean>,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LicenseControlPanel(
            licenseState = licenseState.value,
            usadas = sucursales.value.size,
            maxPermitidas = maxPermitidas.intValue,
            isStaff = isStaff.value,
            onRetryCheck = remember(reloadKey) { LicenseRetryReloadAction(reloadKey) },
            onLogout = LogoutAndBackAction(context, onBack),
            onCreateSucursal = remember(
                mobileLicenseError,
                actionMessage,
                actionIsError,
                isStaff,
                sucursales,
                maxPermitidas,
                licenseState,
                showCreateDialog
            ) {
                CreateSucursalPermissionAction(
                    mobileLicenseError = mobileLicenseError,
                    actionMessage = actionMessage,
                    actionIsError = actionIsError,
                    isStaff = isStaff,
                    sucursales = sucursales,
                    maxPermitidas = maxPermitidas,
                    licenseState = licenseState,
                    showCreateDialog = showCreateDialog
                )
            }
        )
    }
}
