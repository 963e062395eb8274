/*
 * A no-argument callback that bumps the reload key, which triggers a list reload.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState

internal class ReloadCitasAction(
    private val reloadKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        reloadKey.intValue++
    }
}
