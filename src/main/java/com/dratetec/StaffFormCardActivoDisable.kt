/*
 * Callback that sets the shared activo state to false each time it is invoked.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardActivoDisable(private val activo: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { activo.value = false }
}
