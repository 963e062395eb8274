/*
 * No-argument callback that sets the full-screen flag to true; repeated calls change nothing
 * further.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CartillaFullScreenOpener(
    private val showFullScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFullScreen.value = true
    }
}
