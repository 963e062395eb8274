/*
 * A no-argument callback that clears the staff member pending deletion.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class EliminarStaffDismiss(private val deletingStaffState: MutableState<StaffUsuario?>) : () -> Unit {
    override fun invoke() {
        deletingStaffState.value = null
    }
}
