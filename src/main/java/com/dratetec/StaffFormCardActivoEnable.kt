/*
 * Callback that sets the shared activo state to true each time it is invoked.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardActivoEnable(private val activo: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { activo.value = true }
}
