/*
 * Reload callback that adds one to the shared reloadKey each time it is called.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState

internal class ReloadKeyIncrementAction(
    private val reloadKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        reloadKey.intValue += 1
    }
}
