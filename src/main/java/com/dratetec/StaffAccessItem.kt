/*
 * Shows the staff access card in a lazy list item, with the roster size, the license's corporate
 * domain and a callback that opens the staff manager.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class StaffAccessItem(
    private val showStaffManager: androidx.compose.runtime.MutableState<Boolean>,
    private val empleados: androidx.compose.runtime.MutableState<List<StaffMember>>,
    private val licenseState: androidx.compose.runtime.MutableState<LicenseAccessState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val roster = this.empleados.value
        val currentLicense = this.licenseState.value
        // Keyed on the state holder, so recomposition reuses one lambda unless another holder is
        // passed.
        val openStaffManager = remember(this.showStaffManager) { { this.showStaffManager.value = true } }
        StaffAccessCard(roster.size, currentLicense.corporateDomain, openStaffManager)
    }
}
