/*
 * Copies each selected rol string straight into the shared state, acting as a String callback.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogRolChange(
    private val rol: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        rol.value = value
    }
}
