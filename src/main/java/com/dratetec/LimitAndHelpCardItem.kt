/*
 * Shows the branch limit and help card as a lazy list item. It passes the branch count, taken as
 * the size of the sucursales list, along with the allowed maximum, the staff flag and the license
 * type. All are read from shared state, so the card recomposes when any of them changes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LimitAndHelpCardItem(
    private val reloadKey: MutableIntState,
    private val isStaff: MutableState<Boolean>,
    private val sucursales: MutableState<List<Sucursal>>,
    private val maxPermitidas: MutableIntState,
    private val licenseState: MutableState<LicenseAccessState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LimitAndHelpCard(
            isStaff = isStaff.value,
            usadas = sucursales.value.size,
            maxPermitidas = maxPermitidas.intValue,
            licenseType = licenseState.value.licenseType,
            onReload = remember(reloadKey) { ReloadKeyIncrementAction(reloadKey) }
        )
    }
}
