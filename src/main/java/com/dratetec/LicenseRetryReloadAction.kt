/*
 * Retry callback that adds one to the shared reloadKey on each call, e.g. 4 becomes 5.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState

internal class LicenseRetryReloadAction(
    private val reloadKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        reloadKey.intValue += 1
    }
}
