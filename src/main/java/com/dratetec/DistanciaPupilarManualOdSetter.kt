/*
 * Callback that stores each received string in the OD state unchanged, with no numeric validation.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class DistanciaPupilarManualOdSetter(
    private val manualOd: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        manualOd.value = it
    }
}
