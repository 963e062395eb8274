/*
 * Callback that stores each received string in the OI state unchanged, with no numeric validation.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class DistanciaPupilarManualOiSetter(
    private val manualOi: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        manualOi.value = it
    }
}
