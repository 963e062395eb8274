/*
 * Draws the license alert card as a lazy list item; reading licenseState.value here makes it
 * recompose when the license changes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LicenseAlertItem(
    private val licenseState: MutableState<LicenseAccessState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LicenseAlertCard(licenseState.value)
    }
}
