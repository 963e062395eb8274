/*
 * Draws the mobile license alert card as a lazy list item; compose it only while
 * mobileLicenseError is non-null, because !! throws otherwise.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MobileLicenseAlertItem(
    private val mobileLicenseError: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MobileLicenseAlertCard(mobileLicenseError.value!!)
    }
}
